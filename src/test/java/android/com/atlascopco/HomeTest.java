/*
 * Checks the home screen's actions under the de-DE locale, each reached as a user would: the
 * search field, the two page cards and the two sizing cards. Each is judged by the newest view
 * intent AppRunner recorded and by an event logged under the FirebaseAnalytics tag. startToHome is
 * shared with the other tests to bring the app to a home screen with regions loaded.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Home's actions, each from its card or field as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class HomeTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    /**
     * Starts the regions server first and marks the launch as not the first, so the splash screen
     * moves on without a tap. It waits in real time until AtlasApp holds regions, then lets two
     * more seconds pass so home is built with them. Callers must stop the server afterwards.
     */
    static AppRunner startToHome(AtlasApp app) {
        AppRunner.server("RegionsServer", true);
        AtlasApp.prefs.setIsNotFirstTLaunch();
        AppRunner runner = AppRunner.launch();
        AppRunner.waitUntil(() -> !app.getMRegions().isEmpty());
        runner.idleFor(Duration.ofSeconds(2));
        return runner;
    }

    private static Uri lastOpened(AppRunner runner) {
        Intent intent = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /**
     * Matches by substring against every line logged under that tag.
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(event));
    }

    @Test
    public void searchBySerialNumberOpensThePortal() {
        AppRunner runner = startToHome(app);
        runner.act("search:A1234");
        assertEquals("http://constructionequipment.atlascopco.com/atlascopcoportal?sn=A1234", lastOpened(runner).toString());
        assertTrue(logged("click_event_id=A1234"));
    }

    @Test
    public void discoverAndQuoteOpenTheirPages() {
        AppRunner runner = startToHome(app);
        runner.act("Discover our products");
        // The products link follows the test's de-DE locale.
        assertEquals("https://www.atlascopco.com/de-de/construction-equipment/products", lastOpened(runner).toString());
        runner.act("Ask for a quote");
        assertEquals("https://www.atlascopco.com/en-uk/construction-equipment/power-connect-app-ask-for-a-quote",
                lastOpened(runner).toString());
        assertTrue(logged("Discover our products"));
        assertTrue(logged("Ask for a quote"));
    }

    @Test
    public void lightThePowerOpensTheSizingAppElseItsStorePage() {
        AppRunner runner = startToHome(app);
        runner.act("Find your generator");
        assertEquals("market://details?id=com.atlascopco.sizing", lastOpened(runner).toString());
        assertTrue(logged("Light the power - generator"));

        // Registering a launcher activity for the sizing package makes the second card find the
        // app installed and start it directly, so the recorded intent names its component rather
        // than a store page.
        ComponentName sizing = new ComponentName("com.atlascopco.sizing", "com.atlascopco.sizing.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sizing);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sizing, launcher);
        runner.act("Find your light tower");
        Intent opened = runner.external.get(runner.external.size() - 1);
        assertEquals(sizing, opened.getComponent());
        assertTrue(logged("Light the power - light tower"));
    }
}
