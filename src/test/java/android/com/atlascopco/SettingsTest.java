/*
 * Drives the settings screen under a German locale through AppRunner. startToSettings launches
 * past the first-launch screen, waits for the regions and opens Settings from the drawer. The test
 * checks that the country spinner is sorted with "de" selected, and that the language spinner has
 * two entries with "de" selected. It then picks the other language, which recreates the activity
 * with Settings still shown. Afterwards the locale manager and the saved "userSetting" cache both
 * report "en". A restart then keeps country "de" and language "en".
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.com.atlascopco.Util.LocaleManager;
import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.fragment.SettingsFragment;
import android.com.atlascopco.model.Regions;
import android.com.atlascopco.model.UserSettings;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    @Test
    public void aNewLanguageIsSavedAppliedAndKeptAcrossARestart() {
        AppRunner.server("RegionsServer", true);
        AppRunner runner = startToSettings();
        Activity main = runner.current();

        Spinner countries = main.findViewById(R.id.settings_sp_country);
        assertEquals("de", ((Regions) countries.getSelectedItem()).getCode());
        // No label may sort after the next one by String.compareTo, so the list is in ascending
        // order; for labels "A", "B", "B" both pairs pass.
        for (int i = 1; i < countries.getCount(); i++) {
            String before = countries.getItemAtPosition(i - 1).toString();
            assertTrue(before.compareTo(countries.getItemAtPosition(i).toString()) <= 0);
        }
        Spinner languages = main.findViewById(R.id.settings_sp_language);
        assertEquals(2, languages.getCount());
        assertEquals("de", selectedLanguage(languages));

        // The second entry is picked. The checks after it expect English and a recreated activity,
        // and the one-second idle returns that new activity.
        languages.setSelection(1);
        Activity recreated = runner.idleFor(Duration.ofSeconds(1));
        assertTrue(recreated != main);
        assertTrue(settingsShown(recreated));
        assertEquals("en", selectedLanguage(recreated.findViewById(R.id.settings_sp_language)));
        assertEquals("en", LocaleManager.Companion.getLanguage(app));
        assertEquals("en", AtlasApp.prefs.loadCache(UserSettings.class, "userSetting").getUserSelectedLanguage());

        // A restart: the application starts again from what was saved, and fetches the regions anew.
        recreated.finish();
        // Emptying the list makes the wait in startToSettings hold until the regions are fetched
        // again, instead of passing at once on the old list.
        app.getMRegions().clear();
        app.onCreate();
        Activity restarted = startToSettings().current();
        assertEquals("de", ((Regions) ((Spinner) restarted.findViewById(R.id.settings_sp_country)).getSelectedItem()).getCode());
        assertEquals("en", selectedLanguage(restarted.findViewById(R.id.settings_sp_language)));
    }

    /**
     * Marks the first launch as done and launches. It waits for the regions and requires the main
     * activity after two seconds. It then opens Settings through the drawer menu and checks that
     * the settings fragment fills the container.
     */
    private AppRunner startToSettings() {
        AtlasApp.prefs.setIsNotFirstTLaunch();
        AppRunner runner = AppRunner.launch();
        AppRunner.waitUntil(() -> !app.getMRegions().isEmpty());
        Activity main = runner.idleFor(Duration.ofSeconds(2));
        assertTrue(main instanceof MainActivity);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settingg, 0);
        runner.idleFor(Duration.ofSeconds(1));
        assertTrue(settingsShown(main));
        return runner;
    }

    private static boolean settingsShown(Activity activity) {
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment;
    }

    private static String selectedLanguage(Spinner languages) {
        return ((Regions.LanguageCode) languages.getSelectedItem()).getCode();
    }
}
