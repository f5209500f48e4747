/*
 * Launches the app through AppRunner and checks its two start paths. On a first launch the splash
 * screen shows its login container and waits for a tap on its button. Once the first-launch flag
 * in AtlasApp.prefs is set, it moves on to MainActivity with HomeFragment by itself.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.activity.SplashActivity;
import android.com.atlascopco.fragment.HomeFragment;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchAsksToGetStartedThenShowsHome() {
        AppRunner app = AppRunner.launch();
        assertTrue(app.current() instanceof SplashActivity);

        // The cast holds only if the splash screen started no other activity during these two
        // seconds of looper time.
        SplashActivity splash = (SplashActivity) app.idleFor(Duration.ofSeconds(2));
        Button login = splash.findViewById(R.id.bLogin);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loginContainer).getVisibility());
        assertEquals("Get Started!", login.getText().toString());

        login.performClick();
        assertHome(app.idleFor(Duration.ofSeconds(1)));
    }

    @Test
    public void laterLaunchGoesOnToHomeByItself() {
        // Set before AppRunner.launch so the flag is already in place when the launcher activity
        // is created and set up.
        AtlasApp.prefs.setIsNotFirstTLaunch();

        AppRunner app = AppRunner.launch();
        assertHome(app.idleFor(Duration.ofSeconds(2)));
    }

    /**
     * Takes Object so it accepts idleFor's result without a cast; home counts as shown only when
     * the container holds HomeFragment and its content view and all its ancestors are visible.
     */
    private static void assertHome(Object activity) {
        assertTrue(activity instanceof MainActivity);
        Fragment shown = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof HomeFragment);
        assertTrue(shown.getView().findViewById(R.id.vContent).isShown());
    }
}
