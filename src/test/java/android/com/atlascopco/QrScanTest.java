/*
 * Checks the scan card end to end with native graphics, so bitmaps really hold and encode pixels.
 * frame writes a real QR image to a temporary file and puts its path in the qr.image property.
 * Acting on the card then asks for permissions, which AppRunner grants, and scans that file. A
 * decoded link is opened in another app and saved at the front of the history, plain text is
 * refused with a toast, a frame with no code shows an error dialog, and a denied permission opens
 * nothing.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.com.atlascopco.Util.QrHistoryManager;
import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.fragment.HomeFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The scan card: camera permission, the scanner (decoding a frame from a file), and its answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();
    /**
     * A fresh folder for each test holds the frame files and is removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetFrame() {
        System.clearProperty("qr.image");
        AppRunner.server("RegionsServer", false);
    }

    /** Points the scanner stand-in at a camera frame: a QR code of the text, or no code at all. */
    private void frame(String text) throws IOException, WriterException {
        // A white 240-pixel square gets one black pixel for each set bit of the 240 by 240 matrix,
        // so the image matches the code exactly; with null text it stays blank and holds no code.
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) if (code.get(x, y)) image.setPixel(x, y, Color.BLACK);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared after each test so a later test never scans an old frame.
        System.setProperty("qr.image", file.getPath());
    }

    @Test
    public void eachScannedLinkOpensAndIsSavedFirstInTheHistory() throws Exception {
        AppRunner runner = HomeTest.startToHome(app);
        frame("https://portal.example/m?sn=OLD1&model=QAS");
        runner.act("Scan your QR code");
        frame("https://portal.example/machine?sn=AB12&model=XAS97");
        runner.act("Scan your QR code"); // a second request for the permissions, in the same run

        Intent opened = runner.external.get(runner.external.size() - 1);
        assertEquals("https://portal.example/machine?sn=AB12&model=XAS97", opened.getDataString());
        // The newest scan sits at index 0, its serial and model lowercased.
        QrHistoryManager.History first = app.getQrHistoryManager().getHistories().get(0);
        assertEquals("ab12", first.getSn());
        assertEquals("xas97", first.getModel());
        // Calling onCreate again reloads the history from storage, so two entries prove that both
        // scans were saved, not just held in memory.
        app.onCreate(); // a restart reads the saved history
        assertEquals(2, app.getQrHistoryManager().getHistories().size());
        assertEquals("ab12", app.getQrHistoryManager().getHistories().get(0).getSn());
    }

    @Test
    public void textThatIsNoLinkIsAnInvalidCode() throws Exception {
        AppRunner runner = HomeTest.startToHome(app);
        frame("hello");
        runner.act("Scan your QR code");
        assertEquals("Invalid RQ code", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getQrHistoryManager().getHistories().isEmpty());
    }

    @Test
    public void aFrameThatCannotBeDecodedShowsScanError() throws Exception {
        AppRunner runner = HomeTest.startToHome(app);
        frame(null);
        runner.act("Scan your QR code");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Looked up by AppCompat's alert title id, so the dialog must use that layout for the
        // title to be found.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Scan Error", title.getText().toString());
    }

    @Test
    public void aDeniedPermissionOpensNoScanner() {
        AppRunner runner = HomeTest.startToHome(app);
        MainActivity main = (MainActivity) runner.current();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The result goes straight to the fragment with camera granted and storage denied, so a
        // single denial among the permissions is enough to show the toast and keep MainActivity in
        // front.
        home.onRequestPermissionsResult(1231, new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        runner.idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Permission Denial.", ShadowToast.getTextOfLatestToast());
        assertTrue(runner.current() instanceof MainActivity);
    }
}
