/*
 * Robolectric tests that drive the agent side of the SDK against the server at the system property
 * universal.url: registration by temporary token and by deep link, usecases, consent, codes,
 * leads, quality reports, pushes and recordings. Before each test, init calls GuestUser.freshSdk
 * and rebuilds the default FirebaseApp, and most tests then call register(), whose request, resend
 * and register calls must come in that order. Results are read three ways: the typed answers of
 * success and error, listeners that steps() and posted() put on the Universal bus, and
 * notifications read back from Robolectric's NotificationManager shadow. Pushes go straight into
 * FcmListenerService, and the main looper is idled so their handling on it is done before the
 * assertions run.
 */
package com.lanmezo.universal.agent;

import static com.lanmezo.universal.AgentUser.ask;
import static com.lanmezo.universal.AgentUser.success;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.com.atlascopco.AppRunner;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.quality.QualityOfServiceClient;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.Deeplink;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

import com.lanmezo.universal.GuestUser;
import com.lanmezo.universal.Universal;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Address the temporary token is requested for; the same string keys the system property
     * backend.mail.<address>, from which the token to register with is read.
     */
    static final String ANN = "ann@agent.example";

    /**
     * As a JUnit ClassRule it is applied once around the whole class, not around each test.
     */
    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    /** A fresh SDK on this test's application, and its default FirebaseApp from the app's resources, as AtlasApp.onCreate makes it. */
    @Before
    public void init() throws Exception {
        GuestUser.freshSdk();
        // FirebaseApp keeps its instances statically across tests; clearing them lets
        // initializeApp build the default app on this test's application.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** The names and states of the steps run from now on. */
    static List<String> steps() {
        List<String> steps = new ArrayList<>();
        // The listener stays registered and only sees events posted after this call, so tests call
        // steps() before the action they watch.
        Universal.register(new Object() {
            @Event
            public void onStep(Step.StateEvent event) {
                // Each entry is the step's simple class name, a space and its state, e.g.
                // "AgentRegistrationStep SUCCESS", which is the exact string the tests wait for
                // with contains.
                steps.add(event.step().getClass().getSimpleName() + " " + event.state());
            }
        });
        return steps;
    }

    /** What the bus posts of this type from now on. */
    static <T> List<T> posted(Class<T> type) {
        List<T> posted = new ArrayList<>();
        Universal.register(new Object() {
            // Taking Object makes this handler see every posted event; isInstance then keeps
            // instances of type, subclasses included, in posting order.
            @Event
            public void on(Object event) {
                if (type.isInstance(event)) posted.add(type.cast(event));
            }
        });
        return posted;
    }

    /** A push of one data entry, as FCM delivers it to the app's messaging service. */
    static void push(String key, String value) {
        // A new service instance gets a message whose only data entry maps key to value, as if FCM
        // had delivered it.
        Robolectric.setupService(FcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("agents@fcm.example").addData(key, value).build());
        // Runs what the handling posted to the main looper before the caller asserts; work on
        // other threads isn't waited for, hence the waitUntil calls after some pushes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification shown(String tag, UniversalNotification kind) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Looks the notification up by tag and by the kind's ordinal as id, so the id follows the
        // order of UniversalNotification's constants; it is null when nothing with that pair is
        // shown, which the malformed-ping check relies on.
        return shadowOf(manager).getNotification(tag, kind.ordinal());
    }

    /** The app instance's push token, as the instance-id service keeps it. */
    static String instanceToken() {
        InstanceIdResult[] result = new InstanceIdResult[1];
        // The token arrives through an asynchronous task: the one-element array lets the lambda
        // hand it out, and waitUntil polls until it is set.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> result[0] = r);
        AppRunner.waitUntil(() -> result[0] != null);
        return result[0].getToken();
    }

    static <C> void error(Class<C> type, Consumer<C> request) {
        Object[] answer = ask(type, request);
        // Passes only when the first element of the answer prints as something ending in "Error";
        // that element is also the failure message, so a wrong answer shows what came instead.
        assertTrue(answer[0] + "", answer[0].toString().endsWith("Error"));
    }

    /** Registers Ann with the temporary token the stand-in mailed her. */
    static UniversalAgent register() {
        UniversalAgent agent = Universal.agent();
        // The token in this answer is only passed to the resend call; the one that registers is
        // read from the system property keyed by Ann's address.
        RequestTemporaryTokenCallback.Success requested = success(RequestTemporaryTokenCallback.class,
                cb -> agent.requestTemporaryToken(new TemporaryToken(ANN), cb));
        success(ResendTemporaryTokenCallback.class, cb -> agent.resendTemporaryToken(requested.temporaryToken, cb));
        Registration registration = new Registration.Builder(RuntimeEnvironment.getApplication())
                .temporaryToken(System.getProperty("backend.mail." + ANN)).build();
        success(RegisterCallback.class, cb -> agent.register(registration, cb));
        // The agent returned is the one Universal.agent() gave above, now registered.
        return agent;
    }

    @Test
    public void anAgentRegistersListsItsUsecasesAndAcceptsItsConsent() {
        UniversalAgent agent = register();
        assertEquals("Ann Agent", agent.get().name());
        assertNotNull(agent.get().registrationDate());
        assertEquals("demo-app", agent.get().appId());

        // agent::fetchUsecases fits the Consumer of callbacks because the method takes only the
        // callback.
        FetchUsecasesCallback.Success usecases = success(FetchUsecasesCallback.class, agent::fetchUsecases);
        assertEquals(2, usecases.usecases.size());
        // Set up after the list fetch, so it records only what the single fetch posts; the
        // assertion below needs exactly that one Usecase.
        List<Usecase> replaced = posted(Usecase.class);
        FetchUsecaseCallback.Success usecase = success(FetchUsecaseCallback.class, cb -> agent.fetchUsecase("21", cb));
        assertEquals("agent-demo", agent.config(usecase.usecase()).hash());
        // The fetched usecase replaces the listed one, and the bus gets the fetched one.
        assertEquals(List.of(usecase.usecase()), replaced);

        assertTrue(agent.get().requireConsent());
        // The consent the agent holds is accepted as it is; afterwards requireConsent is false and
        // fetchConsent answers with a null consent.
        success(AcceptConsentCallback.class, cb -> agent.acceptConsent(agent.consent(), cb));
        assertFalse(agent.get().requireConsent());
        FetchConsentCallback.Success consent = success(FetchConsentCallback.class, agent::fetchConsent);
        assertNull(consent.consent);
    }

    @Test
    public void aTemporaryTokenUsedOnceOrUnknownIsRefused() {
        UniversalAgent agent = Universal.agent();
        // An address the backend doesn't know is refused at the request itself, before any token
        // exists.
        error(RequestTemporaryTokenCallback.class, cb -> agent.requestTemporaryToken(new TemporaryToken("nobody@agent.example"), cb));
        register();
        // Built with the same token that register() just used, so this registration is refused.
        Registration again = new Registration.Builder(RuntimeEnvironment.getApplication())
                .temporaryToken(System.getProperty("backend.mail." + ANN)).build();
        error(RegisterCallback.class, cb -> agent.register(again, cb));

        // While a registration runs, each further call is refused at once.
        List<String> answers = new ArrayList<>();
        RegisterCallback answer = new RegisterCallback() {
            @Override
            public void onRegisterError(Error error) {
                answers.add("error");
            }

            @Override
            public void onRegisterSuccess(Success result) {
                answers.add("success");
            }
        };
        // The first call starts a registration and the next two find it running, so two answers
        // are there right after the loop; the first call's own answer comes later, which waitUntil
        // waits for.
        for (int i = 0; i < 3; i++) agent.register(again, answer);
        assertEquals(2, answers.size());
        AppRunner.waitUntil(() -> answers.size() == 3);
    }

    @Test
    public void aCodeIsCreatedResentAndDeleted() {
        UniversalAgent agent = register();
        Usecase usecase = agent.usecase("21");
        CreateCodeCallback.Success created = success(CreateCodeCallback.class,
                cb -> agent.createCode(CreateCode.email(usecase, "bob@guest.example").build(), cb));
        Code code = created.code();
        // Creating a code makes it the agent's current code; deleting it clears the current code,
        // and after that the backend no longer finds its value.
        assertEquals(code, agent.code());

        success(ResendCodeCallback.class, cb -> agent.resendCode(code, cb));
        assertTrue(agent.code().isResent());
        success(DeleteCodeCallback.class, cb -> agent.deleteCode(code, cb));
        assertNull(agent.code());
        error(FetchCodeCallback.class, cb -> agent.fetchCode(code.value(), cb));
    }

    @Test
    public void aCodeSentBySmsWithoutANumberIsRefused() {
        UniversalAgent agent = register();
        error(CreateCodeCallback.class, cb -> agent.createCode(CreateCode.sms(agent.usecase("21"), null).build(), cb));
    }

    @Test
    public void aTokenTheBackendNoLongerKnowsDropsTheAgent() throws Exception {
        UniversalAgent agent = register();
        // Deletes the agent's token directly through the backend's HTTP API, past the SDK, so the
        // SDK still holds it; 204 confirms the deletion.
        HttpURLConnection revoke = (HttpURLConnection) new URL(System.getProperty("universal.url")
                + "v2/authorization-tokens/" + agent.get().token()).openConnection();
        revoke.setRequestMethod("DELETE");
        assertEquals(204, revoke.getResponseCode());

        // The refresh that is refused for that token also drops the local agent and its usecase
        // list.
        error(RefreshCallback.class, agent::refresh);
        assertNull(agent.get());
        assertNull(agent.usecases());
    }

    @Test
    public void unregisteringDropsTheAgent() {
        UniversalAgent agent = register();
        success(UnregisterCallback.class, agent::unregister);
        assertFalse(agent.isAvailable());
    }

    @Test
    public void aLeadReachesTheBackendAndABadAddressIsRefused() {
        UniversalAgent agent = Universal.agent();
        // No registration is needed: the lead goes through an agent that never registered, and a
        // bare name in place of an address is refused.
        success(SendLeadCallback.class, cb -> agent.sendLead(new Lead("carl@lead.example"), cb));
        error(SendLeadCallback.class, cb -> agent.sendLead(new Lead("carl"), cb));
    }

    @Test
    public void aQualityReportReachesTheBackendUnlessItsKeyIsUnknown() {
        // Holds the last answer: the success callback stores the report URL, the failure callback
        // the word failure.
        String[] answer = new String[1];
        QualityOfServiceClient.UploadQualityOfServiceCallback callback = new QualityOfServiceClient.UploadQualityOfServiceCallback() {
            @Override
            public void onUploadQualityOfServiceFailure() {
                answer[0] = "failure";
            }

            @Override
            public void onUploadQualityOfServiceSuccess(String url) {
                answer[0] = url;
            }
        };
        QualityOfServiceClient.upload(new QualityOfService(), callback);
        AppRunner.waitUntil(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].startsWith(System.getProperty("universal.url") + "quality-of-service/"));

        // Cleared so the next waitUntil waits for the second upload's own answer, not the first
        // one's URL.
        answer[0] = null;
        // With QUALIF as the default environment, the same upload ends in the failure callback
        // instead of a URL.
        Universal.settings().defaultEnvironment().set(Environment.QUALIF);
        QualityOfServiceClient.upload(new QualityOfService(), callback);
        AppRunner.waitUntil(() -> answer[0] != null);
        assertEquals("failure", answer[0]);
    }

    /** Ann's URL code, a guest ready on it as the backend pushes it through FCM: its notification. */
    private static Notification guestReady(UniversalAgent agent) {
        // The code is fetched after creation because the push payload needs its caseReportId,
        // which is read from the fetched code.
        CreateCodeCallback.Success created = success(CreateCodeCallback.class,
                cb -> agent.createCode(CreateCode.url(agent.usecase("21")).build(), cb));
        String value = created.code().value();
        FetchCodeCallback.Success fetched = success(FetchCodeCallback.class, cb -> agent.fetchCode(value, cb));
        String message = "{\"pincode\": \"" + value + "\", \"usecase\": 21, \"guest-uid\": \"guest-1\", \"case-report-id\": \""
                + fetched.code().caseReportId() + "\"}";
        Robolectric.setupService(FcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("agents@fcm.example").addData(GuestReady.KEY, message).build());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Tag "guest-ready-" plus the code value, with the GUEST_READY ordinal as id; null if the
        // push showed nothing.
        return shadowOf(manager).getNotification("guest-ready-" + value, UniversalNotification.GUEST_READY.ordinal());
    }

    @Test
    public void aGuestReadyPushDeniedStartsNoCall() throws Exception {
        Notification notification = guestReady(register());
        // actions[1] is taken as deny here and actions[0] as accept in the next test, so these
        // tests depend on the order of the notification's actions.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Once the push is denied, no active notification is this one any more and no session
        // exists.
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            assertNotEquals(notification, shown.getNotification());
        }
        assertNull(Session.get());
    }

    @Test
    public void aGuestReadyAcceptedOnceTheAgentsTokenIsRevokedFailsItsUsecaseStep() throws Exception {
        // Registered first so the AgentUsecaseStep events that follow the accept are caught.
        List<String> steps = steps();
        UniversalAgent agent = register();
        Notification notification = guestReady(agent);
        HttpURLConnection revoke = (HttpURLConnection) new URL(System.getProperty("universal.url")
                + "v2/authorization-tokens/" + agent.get().token()).openConnection();
        revoke.setRequestMethod("DELETE");
        assertEquals(204, revoke.getResponseCode());
        // Accept is sent only after the token is gone, so the usecase step's backend call is
        // refused: the step fails, the agent is dropped and no call is current.
        notification.actions[0].actionIntent.send();
        AppRunner.waitUntil(() -> steps.contains("AgentUsecaseStep FAILURE"));
        assertFalse(agent.isAvailable());
        assertNull(Rtcc.instance().call().get());
    }

    // The push token, and registration by the register link

    @Test
    public void aNewPushTokenReachesTheBackend() {
        UniversalAgent agent = register();
        // After register() the agent has no push token yet.
        assertNull(agent.get().fcmToken());
        List<FcmTokenUpdateEvent> updates = posted(FcmTokenUpdateEvent.class);
        String token = instanceToken();
        // Two reads give the same token, so the value compared below is stable.
        assertEquals(token, instanceToken());
        Intent newToken;
        // Started services are taken in order until the one with the NEW_TOKEN action; others
        // started before it are skipped. If none has that action, getNextStartedService gives null
        // and the loop throws.
        do {
            newToken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.google.firebase.messaging.NEW_TOKEN".equals(newToken.getAction()));
        // Hands that intent's token to a new instance of the app's service, as FCM would.
        Robolectric.setupService(FcmListenerService.class).onNewToken(newToken.getStringExtra("token"));
        // The update event is posted at once, while the backend sync finishes later, hence the
        // wait below.
        assertEquals(1, updates.size());
        AppRunner.waitUntil(() -> token.equals(agent.get().fcmToken()));

        // Clearing the token locally and then refreshing shows that the backend kept it: refresh
        // restores it.
        agent.get().fcmToken(null);
        success(RefreshCallback.class, agent::refresh);
        assertEquals(token, agent.get().fcmToken());
    }

    @Test
    public void aTokenSyncWithoutAnAgentIsRefused() {
        // A fresh SDK's agent is not registered, and the sync is refused.
        error(SyncFcmTokenCallback.class, Universal.agent()::syncFcmToken);
    }

    private static void registerByLink(String temporaryToken) {
        // Builds the register deep link with the token as its last path segment and runs it
        // against the application.
        Deeplink.parse(Uri.parse("https://api.universal.example/register/" + temporaryToken)).execute(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theRegisterLinkRegistersTheAgentWithItsPushToken() {
        UniversalAgent agent = Universal.agent();
        // Only the request is made here; the link below registers with the token read from the
        // system property, in place of register().
        success(RequestTemporaryTokenCallback.class, cb -> agent.requestTemporaryToken(new TemporaryToken(ANN), cb));
        List<String> steps = steps();
        registerByLink(System.getProperty("backend.mail." + ANN));
        AppRunner.waitUntil(() -> steps.contains("AgentRegistrationStep SUCCESS"));
        assertEquals("Ann Agent", agent.get().name());
        // Registration by link also sends the instance's push token, which register() does not.
        assertEquals(instanceToken(), agent.get().fcmToken());
        assertEquals("Registration done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisterLinkWithAUsedTokenFails() {
        // register() has already used the token the link carries, so the link's registration
        // fails.
        register();
        List<String> steps = steps();
        registerByLink(System.getProperty("backend.mail." + ANN));
        AppRunner.waitUntil(() -> steps.contains("AgentRegistrationStep FAILURE"));
        assertEquals("Registration failed", ShadowToast.getTextOfLatestToast());
    }

    // Pushes: ping (also a requested notification test's), agent unregistered, codes

    @Test
    public void aPingPushIsShownAndAMalformedOneIsNot() {
        // register()::requestNotificationTest evaluates register() once, when the reference is
        // made and before success runs; the ping itself is then pushed by hand.
        success(RequestNotificationTestCallback.class, register()::requestNotificationTest);
        push("ping", "{\"title\": \"Hello\", \"message\": \"From the backend\"}");
        Notification ping = shown("ping", UniversalNotification.PING);
        assertEquals("Hello", ping.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("From the backend", ping.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A ping notification has no action buttons.
        assertNull(ping.actions);

        // Cancelled so that the null check below can't see the first ping.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        push("ping", "{not json");
        assertNull(shown("ping", UniversalNotification.PING));
    }

    @Test
    public void anAgentUnregisteredPushDropsOnlyTheAgentItNames() {
        UniversalAgent agent = register();
        // A token that isn't this agent's leaves it registered; only its own token drops it.
        push(AgentUnregistered.KEY, "{\"authorization-token\": \"another-agent\"}");
        assertTrue(agent.isAvailable());
        push(AgentUnregistered.KEY, "{\"authorization-token\": \"" + agent.get().token() + "\"}");
        assertFalse(agent.isAvailable());
    }

    /** A URL code made for Ann's usecase on another of her devices: its value. */
    private static String codeFromAnotherDevice(UniversalAgent agent) throws Exception {
        // Creates the code with a direct JSON:API POST that carries Ann's bearer token, so the SDK
        // learns of it only through the pushes that follow.
        HttpURLConnection create = (HttpURLConnection) new URL(System.getProperty("universal.url") + "v2/pincodes").openConnection();
        create.setRequestMethod("POST");
        create.setDoOutput(true);
        create.setRequestProperty("Authorization", "Bearer " + agent.get().token());
        create.setRequestProperty("Content-Type", "application/vnd.api+json");
        try (OutputStream out = create.getOutputStream()) {
            out.write(("{\"data\": {\"type\": \"pincodes\", \"attributes\": {\"media\": \"url\"}, "
                    + "\"relationships\": {\"usecase\": {\"data\": {\"type\": \"usecases\", \"id\": \"21\"}}}}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, create.getResponseCode());
        String answer = new String(create.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Keeps the first six-digit id in the body, e.g. ..."id": "123456"... gives 123456; (?s)
        // lets .*? cross line breaks, and with no such id replaceAll returns the body unchanged.
        return answer.replaceAll("(?s).*?\"id\"\\s*:\\s*\"(\\d{6})\".*", "$1");
    }

    @Test
    public void codePushesKeepTheAgentsCodeInStep() throws Exception {
        UniversalAgent agent = register();
        // Set up before the code exists, so every Code the pushes below post is recorded; the last
        // one is checked each time.
        List<Code> codes = posted(Code.class);
        String value = codeFromAnotherDevice(agent);
        // The push carries only the id; the agent takes the code as current asynchronously, hence
        // the wait.
        push("pincode-created", "{\"id\": \"" + value + "\"}");
        AppRunner.waitUntil(() -> agent.code() != null && value.equals(agent.code().value()));
        assertEquals(value, codes.get(codes.size() - 1).value());

        push("pincode-resent", "{\"id\": \"" + value + "\"}");
        AppRunner.waitUntil(() -> agent.code().isResent());

        // A destroyed push for another value leaves the current code alone.
        push("pincode-destroyed", "{\"id\": \"000000\"}");
        assertEquals(value, agent.code().value());
        push("pincode-destroyed", "{\"id\": \"" + value + "\"}");
        assertNull(agent.code());
        // The last Code posted is the deleted one, and it is marked as deleted.
        assertTrue(codes.get(codes.size() - 1).isDeleted());
    }

    // Recording

    @Test
    public void aRecordingWithoutACallOrUnknownIsRefused() {
        UniversalAgent agent = register();
        // A host session built locally and never started as a call, so there is nothing to record.
        Session session = new Session(new Config().role(Session.Role.HOST), agent.usecase("21"));
        error(CreateRecordingCallback.class, cb -> agent.createRecording(session, cb));
        // A recording with id "0", which the backend doesn't know: both start and stop are
        // refused.
        Recording unknown = new Recording();
        unknown.id = "0";
        error(StartRecordingCallback.class, cb -> agent.startRecording(unknown, cb));
        error(StopRecordingCallback.class, cb -> agent.stopRecording(unknown, cb));
    }
}
