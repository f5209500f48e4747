/*
 * Checks the app's web-based screens under a German locale. Each test reaches the home screen
 * through HomeTest.startToHome, then taps with runner.act or opens a fragment type with
 * MainActivity.loadFragment. It reads what the WebViews loaded from their Robolectric shadows, and
 * reads intents sent outside the app from runner.external. Contact us and News load URLs built
 * from the language and region. About shows the TandC.txt message and opens its terms in
 * WebviewActivity. The viewer answers a page's file chooser with a picked file or a captured
 * photo, and pages hand mail links to a mail app.
 */
package android.com.atlascopco;

import static android.com.atlascopco.Util.ToolsKt.getREQUEST_READ_STORAGE_PERMISSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.com.atlascopco.activity.FRAGMENTS;
import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.activity.WebviewActivity;
import android.com.atlascopco.fragment.InstructionsFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Contact us, News, About with its terms, the web viewer, and the screens loaded by name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE", shadows = WebScreensTest.ShadowFileChooserParams.class)
public class WebScreensTest {
    /** The web engine, which Robolectric lacks, reads the chosen file from the picker's answer. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    /**
     * Returns the Robolectric shadow of the WebView with that id, to read what it loaded.
     */
    private static ShadowWebView web(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    /**
     * The fragment now filling the main activity's container.
     */
    private static Fragment shown(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void contactUsShowsTheRegionsPageAndBackWalksItsHistory() {
        AppRunner runner = HomeTest.startToHome(app);
        Activity main = runner.act("Contact us");
        WebView page = main.findViewById(R.id.webview_base);
        // The "de-de" path follows the German locale and region.
        assertEquals("https://www.vendor.example/de-de/contact", shadowOf(page).getLastLoadedUrl());

        // With two history entries the page can go back. The first Back is spent on one goBack
        // call and Contact stays shown; the second Back leaves it for Home.
        shadowOf(page).pushEntryToHistory("https://www.vendor.example/de-de/contact");
        shadowOf(page).pushEntryToHistory("https://www.vendor.example/de-de/contact/form");
        runner.act("Back");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(FRAGMENTS.CONTACT, ((android.com.atlascopco.fragment.BaseFragment) shown(main)).getFragmentType());
        runner.act("Back");
        assertEquals(FRAGMENTS.HOME, ((android.com.atlascopco.fragment.BaseFragment) shown(main)).getFragmentType());
    }

    @Test
    public void newsShowsThePageOfTheLanguageAndRegion() {
        AppRunner runner = HomeTest.startToHome(app);
        MainActivity main = (MainActivity) runner.current();
        // News is opened by its fragment type, not by a tap. The one-second idle lets the
        // transaction and the page load run before the URL is read.
        main.loadFragment(FRAGMENTS.NEWS, true, null);
        runner.idleFor(Duration.ofSeconds(1));
        assertEquals("https://www.news.example/de-de/construction-equipment/Construction-equipment-News-and-Stories",
                web(main, R.id.webview_base).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheMessageAndVersionsAndOpensTheTerms() throws Exception {
        // The expected message and terms are read from the TandC.txt asset as JSON, so the test
        // follows that file's content.
        JSONObject config;
        try (InputStream in = app.getAssets().open("TandC.txt")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AppRunner runner = HomeTest.startToHome(app);
        Activity main = runner.act("About");
        assertEquals(config.getString("message"), ((TextView) main.findViewById(R.id.tMessage)).getText().toString());
        assertEquals("App Version: 1.0", ((TextView) main.findViewById(R.id.tAppVersion)).getText().toString());

        Activity terms = runner.act("Terms of use");
        assertTrue(terms instanceof WebviewActivity);
        // The terms WebView is taken as the first child of the content view. Its page comes from
        // the last loadDataWithBaseURL call, which must contain the terms text and a reference to
        // styles.css.
        WebView termsPage = (WebView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        String html = shadowOf(termsPage).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(config.getString("term_of_use")));
        assertTrue(html.contains("styles.css"));
    }

    /** The page's file chooser, as a page asks for it: capture or not. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final boolean capture;

        Chooser(boolean capture) {
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Test
    public void theWebViewerPicksAFileOrCapturesAPhotoForThePage() {
        // One stored QR entry makes My scanned machines list it. Its label and the loaded URL are
        // lower-cased, so "sn=S1&model=M1" is opened as "sn=s1&model=m1".
        app.updateQrHistory(new android.com.atlascopco.Util.QrHistoryManager.History("https://portal.example/m?sn=S1&model=M1"));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity registered for image capture lets the capture intent resolve when the
        // page asks for a photo.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AppRunner runner = HomeTest.startToHome(app);
        runner.act("My scanned machines");
        runner.act("Model: m1");
        WebviewActivity viewer = (WebviewActivity) runner.current();
        WebView page = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://portal.example/m?sn=s1&model=m1", shadowOf(page).getLastLoadedUrl());
        // Rotated: the screen comes back from its saved state with its page, title and chooser.
        viewer.recreate();
        viewer = (WebviewActivity) runner.idleFor(Duration.ofSeconds(1));
        page = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("QR code", viewer.getTitle().toString());
        // chosen[0] keeps the last value the page's callback received; the array lets the lambda
        // write it.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;

        // Without capture, the viewer asks for a file with ACTION_GET_CONTENT. Answering that with
        // a file's URI hands the URI to the page's callback.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, new Chooser(false));
        runner.idleFor(Duration.ofSeconds(1));
        Intent pick = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://files/report.pdf");
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        // With capture on, the viewer asks the camera for a photo at a .jpg URI given in
        // EXTRA_OUTPUT. A result with no data still hands that URI to the page.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, new Chooser(true));
        runner.idleFor(Duration.ofSeconds(1));
        Intent capture = runner.external.get(runner.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().endsWith(".jpg"));
        shadowOf(viewer).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo, chosen[0][0]);

        // A denied storage permission answers the page's capture as cancelled.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, new Chooser(true));
        // The chooser starts a permission request. Delivering a denial sets chosen[0] to null.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivityForResult().intent.getAction());
        viewer.onRequestPermissionsResult(getREQUEST_READ_STORAGE_PERMISSION(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(null, chosen[0]);

        // With two history entries, the first Back goes back within the page and the viewer stays.
        // The second closes it and shows the main activity.
        shadowOf(page).pushEntryToHistory("https://portal.example/m?sn=s1&model=m1");
        shadowOf(page).pushEntryToHistory("https://portal.example/m/details");
        assertTrue(runner.act("Back") instanceof WebviewActivity);
        assertTrue(runner.act("Back") instanceof MainActivity);
    }

    /**
     * Builds a request whose getUrl returns the given URL; every other method of the proxy returns
     * null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void aPageOpensItsMailLinksInTheMailAppAndIgnoresAMessagingLinkWithoutItsApp() {
        AppRunner runner = HomeTest.startToHome(app);
        Activity main = runner.act("Contact us");
        WebView page = main.findViewById(R.id.webview_base);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A mailto link is handled by the app. The last outside intent wraps the mail intent in
        // EXTRA_INTENT, and the query is decoded: "Hi%20there" becomes "Hi there" and "See+you"
        // becomes "See you".
        assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:info@vendor.example?subject=Hi%20there&body=See+you")));
        runner.idleFor(Duration.ofSeconds(1));
        Intent mail = runner.external.get(runner.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:info@vendor.example")));
        runner.idleFor(Duration.ofSeconds(1));
        mail = runner.external.get(runner.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@vendor.example", mail.getData().getSchemeSpecificPart());
        // With no query, the subject is an empty string rather than absent.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // checkActivities(true) makes starting an activity with no handler fail. The messaging
        // link is still reported as handled, so the WebView does not load it itself.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, request("whatsapp://send?text=Hi")));
    }

    @Test
    public void instructionsAndTermsOpenWhenLoaded() {
        AppRunner runner = HomeTest.startToHome(app);
        MainActivity main = (MainActivity) runner.current();
        // Instructions are opened by fragment type, and their image pager must be shown. Terms are
        // opened with their HTML as the data argument, which reaches the about-terms WebView.
        main.loadFragment(FRAGMENTS.INSTRUCTIONS, true, null);
        runner.idleFor(Duration.ofSeconds(1));
        assertTrue(shown(main) instanceof InstructionsFragment);
        assertTrue(main.findViewById(R.id.pagedata_vp_imagecontent).isShown());

        main.loadFragment(FRAGMENTS.ABOUT_TERM, true, "<p>Terms</p>");
        runner.idleFor(Duration.ofSeconds(1));
        assertTrue(web(main, R.id.about_terms_wv_content).getLastLoadDataWithBaseURL().data.contains("<p>Terms</p>"));
    }
}
