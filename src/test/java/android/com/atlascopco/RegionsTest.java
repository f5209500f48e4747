/*
 * Checks the region choice made at launch. With the regions server on, the app fetches the region
 * list and picks a region and language from the device locale, which the Robolectric qualifiers
 * set. A German locale gives region and language "de", also saved under "userSetting". A Japanese
 * locale ends with region "us" and language "en".
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.com.atlascopco.model.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    /**
     * Stops the server each test started, so no test leaves it running for the next.
     */
    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void startFetchesRegionsAndPicksThoseOfTheDeviceLocale() {
        AppRunner.server("RegionsServer", true);
        AppRunner.launch();
        // The list fills only after launch, so the checks wait until it has entries.
        AppRunner.waitUntil(() -> !app.getMRegions().isEmpty());

        assertEquals(4, app.getMRegions().size());
        assertEquals("de", app.getMUserSettings().getSelectedRegion().getCode());
        assertEquals("de", app.getMUserSettings().getUserSelectedLanguage());
        UserSettings saved = AtlasApp.prefs.loadCache(UserSettings.class, "userSetting");
        assertEquals("de", saved.getSelectedRegion().getCode());
        assertNotNull(AtlasApp.prefs.loadRegions());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void aLocaleWithoutItsRegionFallsBackToUsInEnglish() {
        AppRunner.server("RegionsServer", true);
        AppRunner.launch();
        AppRunner.waitUntil(() -> !app.getMRegions().isEmpty());

        assertEquals("us", app.getMUserSettings().getSelectedRegion().getCode());
        assertEquals("en", app.getMUserSettings().getUserSelectedLanguage());
    }
}
