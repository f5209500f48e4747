/*
 * Checks the in-call screen of a guest's pin-code call: which view is the call's video producer
 * and how large it is, the tags, labels and order of the call buttons, that a button press reaches
 * the case report on the backend server, and that hanging up ends the scenario with a local report
 * and a toast. It also checks that the screen closes at once when it is opened with no call. The
 * server's case reports are read by reflection in caseReport and polled through reported until the
 * expected JSON fragments show up.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.com.atlascopco.AppRunner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The in-call screen of a guest's pin-code call: its producer, its buttons and their presses. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * The result of each call report, as text.
     */
    private final List<String> reports = new ArrayList<>();
    private GuestUser user;

    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    @Before
    public void init() throws Exception {
        // The SDK is rebuilt before this test registers itself, as the sandbox keeps statics from
        // earlier tests.
        user = new GuestUser(GuestUser.freshSdk());
        Universal.register(this);
    }

    @Event
    public void onCallReport(CallReportEvent event) {
        reports.add(String.valueOf(event.result()));
    }

    /** The backend stand-in's case report of this session, as JSON. */
    private static String caseReport(String id) throws ReflectiveOperationException {
        Class<?> backend = Class.forName("standin.BackendServer", true, ClassLoader.getSystemClassLoader());
        java.lang.reflect.Field reports = backend.getDeclaredField("caseReports");
        reports.setAccessible(true);
        // Holds the monitor of the server's Class object, which is the same lock that any static
        // synchronized method of that class takes.
        synchronized (backend) {
            // A case with no entry comes out as the text "null", so reported just stays false.
            return String.valueOf(((Map<?, ?>) reports.get(null)).get(id));
        }
    }

    private static boolean reported(String id, String json) {
        try {
            // A plain substring check: each fragment is looked for on its own anywhere in the
            // report, whatever the key order.
            return caseReport(id).contains(json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theCallScreenShowsTheProducerAndButtonsAndItsHangUpEndsTheCall() {
        Universal.start("https://api.universal.example/call/guest-code?pin=123456");
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        // Taken as the last screen opened, which is the call screen the wait stopped on.
        Activity screen = user.shown.get(user.shown.size() - 1);
        String caseId = com.lanmezo.universal.model.Session.get().caseReportId();

        MyVideoProducerWrapper producer = screen.findViewById(R.id.universal_call_video_producer);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.universal_video_producer_camera).getVisibility());
        // the camera is the call's video producer, its video sent
        Call call = Rtcc.instance().call().get();
        // The very same view object, not just an equal one, is what the call sends.
        assertSame(screen.findViewById(R.id.universal_video_producer_camera), call.video().producer());
        assertTrue(call.video().isSending());
        // no camera on this device: the call is an observer's, its producer a corner thumbnail
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size), producer.getLayoutParams().width);
        ViewGroup bar = screen.findViewById(R.id.universal_call_buttons);
        List<String> buttons = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each child is cast to Button, so any other kind of view in the bar fails the test.
            buttons.add(bar.getChildAt(i).getTag() + " " + ((Button) bar.getChildAt(i)).getText());
        }
        assertEquals(List.of("HANGUP Hang up", "MICRO Micro", "VIDEO Video", "SNAPSHOT Snapshot"), buttons);

        // a press is reported with the state it leads to: the live microphone goes off
        bar.findViewWithTag(CallButton.MICRO).performClick();
        // The two fragments are checked separately, so they need not sit in the same JSON object.
        AppRunner.waitUntil(() -> reported(caseId, "\"event\":\"micro\"") && reported(caseId, "\"property\":\"off\""));
        assertTrue(Universal.scenario().is(Scenario.Status.ACTIVE));

        bar.findViewWithTag(CallButton.HANGUP).performClick();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));
        // Exactly one call report, and it is LOCAL because this side hung up.
        assertEquals(List.of("LOCAL"), reports);
        assertTrue(screen.isFinishing());
        assertEquals("You ended the call", ShadowToast.getTextOfLatestToast());
        AppRunner.waitUntil(() -> reported(caseId, "\"event\":\"hangup\""));
    }

    @Test
    public void withoutACallTheCallScreenCloses() {
        // Opened directly, with no scenario and no call running, so the screen finishes during
        // setup.
        Activity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.intent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue(screen.isFinishing());
    }
}
