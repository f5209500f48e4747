/*
 * Drives the main screen's navigation drawer through AppRunner, each test starting at home with
 * the regions server running. Each item is checked by the FRAGMENTS type of the fragment in the
 * container. Actions that leave the app are judged by the newest intent AppRunner recorded in
 * external. Back is checked both with the drawer open and with it shut, and the server started by
 * HomeTest.startToHome is stopped after every test.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.com.atlascopco.activity.FRAGMENTS;
import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.fragment.BaseFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's items, Back, the service screen, social media and feedback. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    /**
     * The casts fail if the activity is not MainActivity or if the container holds a fragment that
     * is not a BaseFragment.
     */
    private static FRAGMENTS shown(Activity main) {
        return ((BaseFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.container)).getFragmentType();
    }

    /**
     * Throws if the app has sent no intent to another app yet.
     */
    private static Intent lastOpened(AppRunner runner) {
        return runner.external.get(runner.external.size() - 1);
    }

    @Test
    public void eachItemOpensItsScreenAndBackClosesTheDrawerThenReturns() {
        AppRunner runner = HomeTest.startToHome(app);
        // The arrays pair by index, and Home comes last so the loop ends back on the home screen;
        // the item name is the assertion message, so a failure names the drawer entry.
        String[] items = {"Service", "Contact us", "Social media", "About", "Settings", "Home"};
        FRAGMENTS[] screens = {FRAGMENTS.SERVICE, FRAGMENTS.CONTACT, FRAGMENTS.SOCIAL, FRAGMENTS.ABOUT, FRAGMENTS.SETTINGS, FRAGMENTS.HOME};
        for (int i = 0; i < items.length; i++) assertEquals(items[i], screens[i], shown(runner.act(items[i])));

        Activity main = runner.act("Service");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once; the listener added below counts only
        // what happens after that.
        drawer.openDrawer(GravityCompat.START, false);
        int[] closing = {0};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                if (state == DrawerLayout.STATE_SETTLING) closing[0]++;
            }
        });
        runner.act("Back");
        // Back with the drawer open must start exactly one closing slide and leave the service
        // screen in place.
        assertEquals(1, closing[0]);
        assertEquals(FRAGMENTS.SERVICE, shown(main));
        drawer.closeDrawer(GravityCompat.START, false); // Robolectric draws no frames to end the slide
        // With the drawer shut, the same Back now leaves the service screen for home.
        runner.act("Back");
        assertEquals(FRAGMENTS.HOME, shown(main));
    }

    @Test
    public void theServiceScreenSearchesAndListsTheScannedMachines() {
        AppRunner runner = HomeTest.startToHome(app);
        runner.act("Service");
        // The search goes to another app as an intent whose data carries the typed number as the
        // sn query value.
        runner.act("search:B77");
        assertEquals("http://equipment.example/portal?sn=B77", lastOpened(runner).getDataString());
        assertEquals(FRAGMENTS.QR_HISTORY, shown(runner.act("My scanned machines")));
    }

    @Test
    public void socialMediaOpensTheAppWhenInstalledElseItsPage() {
        AppRunner runner = HomeTest.startToHome(app);
        Activity main = runner.act("Social media");
        RecyclerView list = main.findViewById(R.id.category_grid);
        String[] networks = {"Youtube", "LinkedIn", "Instagram", "Twitter", "Facebook"};
        assertEquals(networks.length, list.getAdapter().getItemCount());
        for (int i = 0; i < networks.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tTitle);
            assertEquals(networks[i], title.getText().toString());
        }

        // With no matching app installed, the item opens the network's web page.
        runner.act("Instagram");
        assertEquals("https://www.instagram.com/examplecorpgroup/", lastOpened(runner).getDataString());
        // Installing the package that the item checks for switches it from the web page to the
        // app's own link scheme.
        PackageInfo linkedin = new PackageInfo();
        linkedin.packageName = "com.linkedin.android";
        shadowOf(app.getPackageManager()).installPackage(linkedin);
        runner.act("LinkedIn");
        assertEquals("linkedin://company/LINKEDIN_COMPANY_ID", lastOpened(runner).getDataString());
    }

    @Test
    public void feedbackWritesToTheContactAddressWithVersions() {
        AppRunner runner = HomeTest.startToHome(app);
        // Feedback is sent through a chooser wrapping a SENDTO mailto intent, and the body carries
        // the app version, the OS release and the device model of the running build, the model
        // last.
        runner.act("Feedback");
        Intent chooser = lastOpened(runner);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@vendor.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App Version: 1.0\n"));
        assertTrue(body.contains("OS Version: " + Build.VERSION.RELEASE + "\n"));
        assertTrue(body.endsWith("Device: " + Build.MODEL));
    }
}
