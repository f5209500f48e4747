/*
 * Checks the scanned-machines list built from AtlasApp's QR history. Rows show the newest entry
 * first, with serial and model lowercased, and tapping a row opens WebviewActivity on the saved
 * link. Deleting a row asks in a dialog before both the list and the prefs cache shrink. The
 * history is seeded before the app reaches home, and an empty history shows a toast.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.com.atlascopco.Util.QrHistoryManager;
import android.com.atlascopco.activity.WebviewActivity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My scanned machines: the rows, opening one, deleting one, and the empty history. */
@RunWith(RobolectricTestRunner.class)
public class QrHistoryTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppRunner.server("RegionsServer", false);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsOpenTheirPageAndDeleteAsksThenSaves() {
        // Added before startToHome so the list is built from both; the one added second appears in
        // row 0.
        app.updateQrHistory(new QrHistoryManager.History("https://portal.example/m?sn=S1&model=M1"));
        app.updateQrHistory(new QrHistoryManager.History("https://portal.example/m?sn=S2&model=M2"));
        AppRunner runner = HomeTest.startToHome(app);
        Activity main = runner.act("My scanned machines");

        RecyclerView list = main.findViewById(R.id.category_grid);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row labels count from one, while adapter positions start at zero.
        assertEquals("1.", text(list, 0, R.id.tIndex));
        assertEquals("Model: m2", text(list, 0, R.id.tModel));
        assertEquals("Serial Number: s2", text(list, 0, R.id.tSn));

        // Row 1 holds the first entry added, and its link comes back with the values lowercased as
        // stored.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity page = runner.idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(page instanceof WebviewActivity);
        assertEquals("https://portal.example/m?sn=s1&model=m1", page.getIntent().getStringExtra(WebviewActivity.Companion.getEXT_URL()));
        runner.act("Back");

        // Deleting row 0 removes the newer entry and leaves the one with serial s1, and the change
        // is written to the qrHistory cache in prefs.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iClose).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getItemCount());
        QrHistoryManager saved = AtlasApp.prefs.loadCache(QrHistoryManager.class, "qrHistory");
        assertEquals(1, saved.getHistories().size());
        assertEquals("s1", saved.getHistories().get(0).getSn());
    }

    @Test
    public void anEmptyHistorySaysSo() {
        AppRunner runner = HomeTest.startToHome(app);
        runner.act("My scanned machines");
        assertEquals("History Unavailable", ShadowToast.getTextOfLatestToast());
    }
}
