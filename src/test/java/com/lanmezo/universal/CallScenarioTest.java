/*
 * Drives whole call scenarios under Robolectric against a backend server that the class rule
 * starts once for the class, with a GuestUser that opens each screen the SDK starts and answers
 * the consent dialog and permission requests. Each call test starts a scenario, either from a link
 * or from an agent accepting a pushed guest-ready message, and then callAndHangUp waits for the
 * call screen, keeps the session, call and local participant, hangs up from the notification and
 * waits until the scenario and the Rtcc client are idle. The @Event handlers, registered in init,
 * append step states, call reports and queue positions to one list that the tests assert on, while
 * report states are read back from the server by reflection. The failure tests change the user's
 * answers and check which step failed last.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.com.atlascopco.AppRunner;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A call scenario from its start to its end, the user answering as told: a guest's call of each
 * distribution the backend stand-in offers, an attendee's and an agent's (host) call, and the
 * branches that end one early.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScenarioTest {
    /**
     * A guest pin-code link whose scenario passes through ConsentStep and PermissionsStep, which
     * is why the refused-consent and denied-permission tests reuse it.
     */
    private static final String CODE = "https://api.universal.example/call/guest-code?pin=123456";
    /**
     * Entries arrive in order, for example "ConsentStep SUCCESS", "report LOCAL" or "queued 1";
     * the failure tests take the last entry as the step that ended the scenario.
     */
    private final List<String> events = new ArrayList<>();
    private GuestUser user;
    /**
     * Stays null until a call report arrives, so it is read only after a call ended.
     */
    private String caseReportId;
    /** The session and call once the call screen showed, and the call's local participant then. */
    private Session session;
    /**
     * Read before hanging up, so that tests can still check the call's type and its local
     * participant after the scenario ended.
     */
    private Call call;
    private Participant myself;
    /** What the user waits for on the call screen before hanging up. */
    private java.util.function.BooleanSupplier hangsUpOnceThis = () -> true;

    /**
     * Static, so that JUnit runs it as a class rule: the server is up before the first test and
     * stopped after the last.
     */
    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    @Before
    public void init() throws Exception {
        // Rebuilt before this test registers its listeners, because the Robolectric sandbox keeps
        // the Universal instance that an earlier test made.
        ScenarioService service = GuestUser.freshSdk();
        Universal.register(this);
        user = new GuestUser(service);
    }

    @Event
    public void onStep(Step.StateEvent event) {
        // The step's simple class name and its state, for example "GuestPincodeCallStep SUCCESS".
        events.add(event.step().getClass().getSimpleName() + " " + event.state());
    }

    @Event
    public void onCallReport(CallReportEvent event) {
        // Kept so that tests started from a link can look up their case's report updates
        // afterwards.
        caseReportId = event.session().caseReportId();
        events.add("report " + event.result());
    }

    @Event
    public void onQueue(AcdQueueEvent event) {
        // The queue position; the ACD tests expect the guest to be first, "queued 1".
        events.add("queued " + event.request().index());
    }

    private void runUntilEnded() {
        // answer("") matches no named screen, so it never ends the wait by itself; it only opens
        // pending screens and answers dialogs on each poll, and the wait ends once the scenario is
        // no longer ACTIVE.
        AppRunner.waitUntil(() -> user.answer("") || !Universal.scenario().is(Scenario.Status.ACTIVE));
    }

    /**
     * Starts the call, hangs up from the notification once the call screen shows, runs to the end:
     * the loading screen and the call screen each shown once on the way.
     */
    private void callAndHangUp(Start start) throws Exception {
        start.run();
        // On the way to the call screen, each poll answers the loading screen, the consent dialog
        // and the permission request.
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        // By default this is already true; the host tests replace it so that the hang-up comes
        // after the recording started, or after the call became ACTIVE.
        AppRunner.waitUntil(hangsUpOnceThis);
        session = Session.get();
        call = Rtcc.instance().call().get();
        myself = call.conference().myself();
        // Once the call is up, the first action of the foreground notification is the hang-up.
        user.tapNotificationAction();
        runUntilEnded();
        // Waits for the Rtcc client to reach IDLE as well, before the screens are counted.
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
        List<String> screens = new ArrayList<>();
        for (android.app.Activity shown : user.shown) screens.add(shown.getClass().getSimpleName());
        // Counting each screen, with the full list as the message, catches a screen started twice,
        // which a containment check would let through.
        assertEquals(screens.toString(), 1, java.util.Collections.frequency(screens, "UniversalLoadingActivity"));
        assertEquals(screens.toString(), 1, java.util.Collections.frequency(screens, "CallActivity"));
    }

    private void callAndHangUp(String link) throws Exception {
        callAndHangUp(() -> Universal.start(link));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which
     * AgentUser.acceptsTheGuestReadyOn declares.
     */
    interface Start {
        void run() throws Exception;
    }

    /**
     * Waits until the case report of this id received updates of all these states (each update is
     * sent on its own, so two sent close together may arrive in either order).
     */
    private static void waitForReports(String id, String... states) {
        AppRunner.waitUntil(() -> {
            try {
                // containsAll ignores order and extra states, so states that arrive out of order
                // or repeat still match.
                return GuestUser.reportedStates(id).containsAll(List.of(states));
            } catch (ReflectiveOperationException e) {
                // The polled lambda cannot throw checked exceptions, so a failed reflective call
                // ends the wait as an unchecked error.
                throw new IllegalStateException(e);
            }
        });
    }

    /** The SDK's trace of its requests for recordings: method, URL and status. */
    private static List<String> recordingRequests() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("/v2/recordings")) requests.add(item.msg.replaceAll("http://[^/]+/", "").replaceAll("/\\d+ ", "/<id> "));
        }
        return requests;
    }

    @Test
    public void aPincodeCallRunsToItsEndAndIsReported() throws Exception {
        callAndHangUp(CODE);

        List<String> screens = new ArrayList<>();
        for (android.app.Activity shown : user.shown) screens.add(shown.getClass().getSimpleName());
        // The exact order: loading, then permissions, then the call, with no other screen in
        // between.
        assertEquals(List.of("UniversalLoadingActivity", "PermissionsActivity", "CallActivity"), screens);
        assertTrue(events.toString(), events.containsAll(List.of("ConsentStep SUCCESS", "GuestPincodeCallStep SUCCESS", "report LOCAL")));
        // The case's reports: the consent answer, the user, the call's status.
        waitForReports(caseReportId, "consent-accepted", "user", "call-active", "call-ended");
    }

    @Test
    public void aDirectCallToAPresentCalleeRunsToItsEnd() throws Exception {
        callAndHangUp("https://api.universal.example/call/guest-demo?calleeid=ann");

        assertTrue(events.toString(), events.containsAll(List.of("DirectCallStep SUCCESS", "report LOCAL")));
        // The user update names the user by its identity, the session's suffix with it.
        waitForReports(caseReportId, "user");
        // Loaded through the system class loader instead of the test's own, to reach the server
        // class outside the Robolectric sandbox.
        String report = (String) Class.forName("standin.BackendServer", true, ClassLoader.getSystemClassLoader())
                .getMethod("caseReport", String.class).invoke(null, caseReportId);
        assertTrue(report, report.contains("suffix='" + session.config.suffix() + "'"));
    }

    @Test
    public void anAcdCallThatAnAgentPicksUpRunsToItsEnd() throws Exception {
        callAndHangUp("https://api.universal.example/call/guest-acd-agent");

        // "queued 1" shows that the guest waited first in line before the agent picked up; after
        // that, the ACD request is ready.
        assertTrue(events.toString(), events.containsAll(List.of("queued 1", "AcdRtccCallStep SUCCESS", "report LOCAL")));
        assertTrue(Rtcc.instance().acd().get().isReady());
    }

    @Test
    public void anHttpAcdCallThatThePartnersAgentPicksUpRunsToItsEnd() throws Exception {
        callAndHangUp("https://api.universal.example/call/guest-acd-http");

        assertTrue(events.toString(), events.containsAll(List.of("AcdHttpCallStep SUCCESS", "report LOCAL")));
    }

    @Test
    public void anAttendeeJoinsTheMeetingPointOfItsInvitation() throws Exception {
        callAndHangUp("https://api.universal.example/call/guest-meeting?invitation=5");

        assertTrue(events.toString(), events.containsAll(List.of("AttendeeCallStep SUCCESS", "report LOCAL")));
        assertEquals(Call.Type.CONFERENCE_ATTENDEE, call.type());
        assertNotNull(myself);
        // The reports are looked up under the fixed id "100" rather than the id taken from the
        // call report.
        waitForReports("100", "attendee-case-started", "user", "call-active", "call-ended");
    }

    @Test
    public void aHostCallOfAGuestReadyOnTheAgentsCodeRunsToItsEnd() throws Exception {
        // Ann makes a code of her usecase "21", whose calls are recorded (so held on a meeting point).
        Code code = AgentUser.registersAndMakesACode("21");
        // Create and start are the first two recording requests, so hanging up after them leaves
        // the stop as the third.
        hangsUpOnceThis = () -> recordingRequests().size() == 2;
        callAndHangUp(() -> AgentUser.acceptsTheGuestReadyOn(code));
        // System properties live for the whole JVM, so clearing the join keeps this guest from
        // waiting at a meeting point in later tests.
        AgentUser.guestLeaves(code);

        assertTrue(events.toString(), events.containsAll(List.of("AgentUsecaseStep SUCCESS", "HostPincodeCallStep SUCCESS", "report LOCAL")));
        assertEquals(Call.Type.CONFERENCE_HOST, call.type());
        assertNotNull(myself);
        waitForReports(code.caseReportId(), "guest-ready-primary", "user", "call-active", "call-ended");
        // Its recording was created, started, then stopped at the call's end.
        AppRunner.waitUntil(() -> recordingRequests().size() == 3);
        assertEquals(List.of("POST v2/recordings [201 Created]", "PATCH v2/recordings/<id> [200 OK]",
                "PATCH v2/recordings/<id> [200 OK]"), recordingRequests());
    }

    @Test
    public void aHostCallOfAUsecaseWhoseRecordingDoesNotStartAutomaticallyIsNotRecorded() throws Exception {
        Code code = AgentUser.registersAndMakesACode("22");
        // Nothing gets recorded here, so the hang-up waits only for the call to become ACTIVE.
        hangsUpOnceThis = () -> Rtcc.instance().call().get().status() == Call.Status.ACTIVE;
        callAndHangUp(() -> AgentUser.acceptsTheGuestReadyOn(code));
        AgentUser.guestLeaves(code);

        assertTrue(events.toString(), events.contains("HostPincodeCallStep SUCCESS"));
        waitForReports(code.caseReportId(), "call-active", "call-ended");
        assertEquals(List.of(), recordingRequests());
    }

    @Test
    public void aRefusedConsentEndsTheScenarioBeforeThePermissions() {
        // The consent dialog then gets its negative button.
        user.acceptsConsent = false;
        Universal.start(CODE);
        runUntilEnded();

        assertEquals("ConsentStep FAILURE", events.get(events.size() - 1));
        assertFalse(events.contains("PermissionsStep ACTIVE"));
    }

    @Test
    public void aDeniedPermissionEndsTheScenarioBeforeTheConnection() {
        // Every requested permission is then denied and reported as PERMISSION_DENIED.
        user.grants = false;
        Universal.start(CODE);
        runUntilEnded();

        assertEquals("PermissionsStep FAILURE", events.get(events.size() - 1));
        assertFalse(events.contains("ConnectionStep ACTIVE"));
    }

    @Test
    public void aDirectLinkWithoutACalleeEndsAtTheConnection() {
        // Without a calleeid the scenario cannot connect to anyone.
        Universal.start("https://api.universal.example/call/guest-demo");
        runUntilEnded();

        assertEquals("ConnectionStep FAILURE", events.get(events.size() - 1));
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }

    @Test
    public void stopInterruptsAnAcdCallWaitingInTheQueue() {
        Universal.start("https://api.universal.example/call/guest-acd");
        // Stops waiting as soon as the guest is queued, so that stop() interrupts a waiting ACD
        // call and not one that has already ended.
        AppRunner.waitUntil(() -> user.answer("") || events.contains("queued 1"));
        Universal.stop();
        runUntilEnded();

        assertEquals("AcdRtccCallStep FAILURE", events.get(events.size() - 1));
        // After the stop, the ACD request may already be gone or may remain as a cancelled one.
        assertTrue(Rtcc.instance().acd().get() == null || Rtcc.instance().acd().get().isCancelled());
        AppRunner.waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
    }
}
