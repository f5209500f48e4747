package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.com.atlascopco.AppRunner;

import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A guest's call scenario from its link to its end, the user answering as told. */
@RunWith(RobolectricTestRunner.class)
public class CallScenarioTest {
    private static final String CODE = "https://api.universal.example/call/guest-code?pin=123456";
    private final List<String> events = new ArrayList<>();
    private GuestUser user;

    @BeforeClass
    public static void startBackend() {
        AppRunner.server("BackendServer", true);
    }

    @AfterClass
    public static void stopBackend() {
        AppRunner.server("BackendServer", false);
    }

    @Before
    public void init() throws Exception {
        ScenarioService service = GuestUser.freshSdk();
        Universal.register(this);
        user = new GuestUser(service);
    }

    @Event
    public void onStep(Step.StateEvent event) {
        events.add(event.step().getClass().getSimpleName() + " " + event.state());
    }

    @Event
    public void onCallReport(CallReportEvent event) {
        events.add("report " + event.result());
    }

    @Event
    public void onQueue(AcdQueueEvent event) {
        events.add("queued " + event.request().index());
    }

    private void runUntilEnded() {
        AppRunner.waitUntil(() -> user.answer("") || !Universal.scenario().is(Scenario.Status.ACTIVE));
    }

    @Test
    public void aPincodeCallRunsToItsEndAndIsReported() throws Exception {
        Universal.start(CODE);
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        user.tapNotificationAction();
        runUntilEnded();

        List<String> screens = new ArrayList<>();
        for (android.app.Activity shown : user.shown) screens.add(shown.getClass().getSimpleName());
        assertEquals(List.of("UniversalLoadingActivity", "PermissionsActivity", "CallActivity"), screens);
        assertTrue(events.toString(), events.containsAll(List.of("ConsentStep SUCCESS", "GuestPincodeCallStep SUCCESS", "report LOCAL")));
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }

    @Test
    public void aRefusedConsentEndsTheScenarioBeforeThePermissions() {
        user.acceptsConsent = false;
        Universal.start(CODE);
        runUntilEnded();

        assertEquals("ConsentStep FAILURE", events.get(events.size() - 1));
        assertFalse(events.contains("PermissionsStep ACTIVE"));
    }

    @Test
    public void aDeniedPermissionEndsTheScenarioBeforeTheConnection() {
        user.grants = false;
        Universal.start(CODE);
        runUntilEnded();

        assertEquals("PermissionsStep FAILURE", events.get(events.size() - 1));
        assertFalse(events.contains("ConnectionStep ACTIVE"));
    }

    @Test
    public void aDirectLinkWithoutACalleeEndsAtTheConnection() {
        Universal.start("https://api.universal.example/call/guest-demo");
        runUntilEnded();

        assertEquals("ConnectionStep FAILURE", events.get(events.size() - 1));
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }

    @Test
    public void stopInterruptsAnAcdCallWaitingInTheQueue() {
        Universal.start("https://api.universal.example/call/guest-acd");
        AppRunner.waitUntil(() -> user.answer("") || events.contains("queued 1"));
        Universal.stop();
        runUntilEnded();

        assertEquals("AcdRtccCallStep FAILURE", events.get(events.size() - 1));
        assertTrue(Rtcc.instance().acd().get() == null || Rtcc.instance().acd().get().isCancelled());
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }
}
