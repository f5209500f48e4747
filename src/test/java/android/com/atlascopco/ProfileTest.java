/*
 * Checks the profile screen against the Firebase Realtime Database. After sign-in through the
 * graph server, the profile is seeded under msuser and the user's id, then shown, edited and
 * saved, and read back both from the database and from the screen. The test then refuses writes to
 * check that a failed save leaves the stored profile as it was and keeps submit enabled. The
 * system properties the test sets are cleared after each test, and both servers are stopped.
 */
package android.com.atlascopco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.com.atlascopco.activity.FRAGMENTS;
import android.com.atlascopco.activity.MainActivity;
import android.com.atlascopco.model.MsalUser;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The profile: loaded from the database, seeded when missing, edited and saved. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();

    @After
    public void stopServers() {
        AppRunner.server("GraphServer", false);
        AppRunner.server("RegionsServer", false);
        System.clearProperty("signin.account");
        System.clearProperty("database.rules");
    }

    /**
     * Reads the record once through a single-value listener and runs the main looper for up to ten
     * seconds of real time; a missing record or a cancelled read leaves the slot null and ends in
     * a timeout.
     */
    private MsalUser stored(String id) {
        MsalUser[] read = new MsalUser[1];
        FirebaseDatabase.getInstance().getReference().child("msuser").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot.getValue(MsalUser.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        AppRunner.waitUntil(() -> read[0] != null);
        return read[0];
    }

    @Test
    public void theProfileIsSeededThenSavesAnEditThatIsReadBack() {
        AppRunner.server("GraphServer", true);
        System.setProperty("signin.account", "ann@example.com");
        AppRunner runner = HomeTest.startToHome(app);
        runner.act("Sign in");
        runner.act("Sign in");
        // Sign-in finishes in the background, so the test waits on the user's login state rather
        // than on a fixed time.
        AppRunner.waitUntil(() -> app.getMsalUser().isLogin());
        String id = app.getMsalUser().getMsalId();
        MainActivity main = (MainActivity) runner.current();
        // The user leaves the profile before it is read.
        main.loadFragment(FRAGMENTS.PROFILE, true, null);
        // Running the pending transaction puts the profile on screen at once, so Back leaves it
        // before the database read can answer.
        main.getSupportFragmentManager().executePendingTransactions();
        runner.act("Back");

        main.loadFragment(FRAGMENTS.PROFILE, true, null);
        runner.idleFor(Duration.ofSeconds(1));
        assertEquals("Ann Example", stored(id).getUsername());
        assertEquals("Ann Example", ((EditText) main.findViewById(R.id.etName)).getText().toString());
        Button submit = main.findViewById(R.id.bSubmit);
        CheckBox terms = main.findViewById(R.id.cbTandC);
        terms.setChecked(true);
        // Ticking the terms alone leaves submit disabled, and so does an edit with the terms
        // unticked; submit is enabled only when both hold.
        assertFalse(submit.isEnabled());
        terms.setChecked(false);
        ((EditText) main.findViewById(R.id.etPhone)).setText("+49 30 1234");
        assertFalse(submit.isEnabled());
        terms.setChecked(true);
        assertTrue(submit.isEnabled());

        submit.performClick();
        runner.idleFor(Duration.ofSeconds(1));
        // The save is confirmed by the toast and by reading the phone back from the database
        // rather than from the in-memory user.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("+49 30 1234", stored(id).getPhone());

        // Going home and back rebuilds the profile, which must show the saved phone and keep the
        // same user id.
        main.loadFragment(FRAGMENTS.HOME, true, null);
        runner.idleFor(Duration.ofSeconds(1));
        main.loadFragment(FRAGMENTS.PROFILE, true, null);
        runner.idleFor(Duration.ofSeconds(1));
        assertEquals("+49 30 1234", ((EditText) main.findViewById(R.id.etPhone)).getText().toString());
        assertEquals(id, app.getMsalUser().getMsalId());

        // A save that the database refuses keeps the profile as stored, says why and can be sent again.
        System.setProperty("database.rules", "read-only");
        ((EditText) main.findViewById(R.id.etPhone)).setText("+49 30 9999");
        ((CheckBox) main.findViewById(R.id.cbTandC)).setChecked(true);
        main.findViewById(R.id.bSubmit).performClick();
        runner.idleFor(Duration.ofSeconds(1));
        assertEquals("Firebase Database error: Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("+49 30 1234", app.getMsalUser().getPhone());
        assertTrue(main.findViewById(R.id.bSubmit).isEnabled());
    }
}
