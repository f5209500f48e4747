package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtccTest {
    private Rtcc rtcc;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        Rtcc.instance = null;
        Rtcc.init(RuntimeEnvironment.getApplication());
        rtcc = Rtcc.instance();
        rtcc.bus().register(this);
        rtcc.connect(User.external("app", "guest"));
        settle();
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        assertEquals(User.Status.REGISTERED, rtcc.user().status());
    }

    @Event
    public void on(StatusEvent event) {
        events.add(event.status());
    }

    @Event
    public void on(Rtcc.Error error) {
        events.add(error);
    }

    /** Runs the main looper and the calls' executor until both are done. */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Call.Native.JNI.executor().submit(() -> { }).get();
        }
    }

    @Test
    public void aStartedCallGoesProceedingActiveThenEndsLocallyOnHangup() throws Exception {
        Call call = rtcc.call().create("agent", null);
        settle();
        call.hangup();
        settle();

        assertEquals(List.of(Call.Status.CREATING, Call.Status.PROCEEDING, Call.Status.ACTIVE, Call.Status.ENDED), events);
        assertEquals(Call.EndReason.LOCAL, call.endReason());
        assertNull(rtcc.call().get());
    }

    @Test
    public void aDisconnectEndsTheCallAsUnexpectedAndEndsIdle() throws Exception {
        Call call = rtcc.call().create("agent", null);
        settle();
        rtcc.disconnect();
        settle();

        assertEquals(List.of(Call.Status.CREATING, Call.Status.PROCEEDING, Call.Status.ACTIVE, Call.Status.ENDED, Rtcc.Error.DISCONNECTED), events);
        assertEquals(Call.EndReason.UNEXPECTED, call.endReason());
        assertEquals(Rtcc.Status.IDLE, rtcc.status());
        assertNull(rtcc.user());
    }
}
