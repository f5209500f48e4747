package com.lanmezo.universal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.com.atlascopco.AppRunner;
import android.content.ComponentName;
import android.app.Notification;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.media.MediaExportEvent;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's example, run by `mvn -B -q test -Dtest=SdkExample`: what a host app and its user do
 * with the SDK, against the backend stand-in (stubs/server/standin/BackendServer) and the call
 * cloud stand-in (stubs/lib/net/midanex/sdk/Jni). A call of each distribution the backend offers
 * runs to its end (consent accepted on the loading screen, permissions granted, hung up from the
 * notification once the call screen shows): pin code, direct, ACD picked up by an agent, HTTP ACD
 * picked up by a partner's agent, an attendee's invitation, and the agent Ann's host call of a
 * guest ready on her code; the snapshots and the host app's UHD and AR pictures of these calls are
 * exported or uploaded; then an ACD call waits in the queue until Universal.stop(). Each screen
 * shown is saved as a PNG into target/sdk-example/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    /** The host app's listener, registered on the SDK's bus. */
    public static class Listener {
        final List<String> steps = new ArrayList<>();
        int queued;

        @Event
        public void onScenario(Scenario.StatusEvent event) {
            System.out.println("  scenario " + event.status());
        }

        @Event
        public void onStep(Step.StateEvent event) {
            String name = event.step().getClass().getSimpleName();
            if (event.state() == Step.State.ACTIVE) steps.add(name);
            if (event.state() == Step.State.FAILURE) System.out.println("  step " + name + " FAILURE");
        }

        @Event
        public void onQueue(AcdQueueEvent event) {
            queued = event.request().index();
            System.out.println("  ACD queue: " + queued + " of " + event.request().length());
        }

        volatile MediaSavedEvent saved;
        volatile int exported;

        @Event
        public void onMediaSaved(MediaSavedEvent event) {
            saved = event;
        }

        @Event
        public void onMediaExport(MediaExportEvent event) {
            exported++;
        }

        @Event
        public void onCallReport(CallReportEvent event) {
            System.out.println("  call report: " + event.result() + ", case report " + event.session().caseReportId());
        }
    }

    private Listener listener;
    private GuestUser user;

    @Test
    public void calls() throws Exception {
        GuestUser.resetSdk();
        Application app = RuntimeEnvironment.getApplication();

        // In the host app's Application.onCreate:
        Universal.init(app);
        listener = new Listener();
        Universal.register(listener);

        // Robolectric binds no service by itself: hand it the SDK's scenario service.
        ScenarioService service = Robolectric.setupService(ScenarioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class), service.onBind(null));
        user = new GuestUser(service);
        user.screenshots = new java.io.File("target/sdk-example");

        // When the app opens a link (a deeplink intent, a URL or a Uri), the guest's call runs:
        String api = "https://api.universal.example/call/";
        guestCall("pin code", api + "guest-code?pin=123456");
        guestCall("direct, to the user ann who is on the cloud", api + "guest-demo?calleeid=ann", this::uhdAndAr);
        guestCall("ACD, the agent ann picks up", api + "guest-acd-agent");
        guestCall("HTTP ACD, the partner's agent ann picks up", api + "guest-acd-http");
        guestCall("attendee, invited to ann's meeting point", api + "guest-meeting?invitation=5");

        // The agent's app: Ann registered and made a code; a guest on it is ready, she accepts.
        Code code = AgentUser.registersAndMakesACode("21");
        call("host: the agent Ann accepts the guest-ready push of her code", () -> AgentUser.acceptsTheGuestReadyOn(code));
        AgentUser.guestLeaves(code);

        String link = api + "guest-acd";
        System.out.println("ACD, no agent has the skill: Universal.start(" + link + ")");
        listener.queued = 0;
        Universal.start(link);
        AppRunner.waitUntil(() -> user.answer("") || listener.queued > 0);
        android.app.Activity loading = user.shown.get(user.shown.size() - 1);
        System.out.println("  loading screen: " + ((android.widget.TextView) loading.findViewById(R.id.universal_loading_title)).getText()
                + " / " + ((android.widget.TextView) loading.findViewById(R.id.universal_loading_message)).getText());
        user.save(loading); // now with its queue position
        System.out.println("  Universal.stop()");
        Universal.stop();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));
        Universal.unregister(listener);
    }

    /** The user taps the call screen's Snapshot: it is saved, listed, then exported once the user grants the storage permission. */
    private void snapshot(android.view.View button) {
        System.out.println("  the user taps Snapshot");
        listener.saved = null;
        listener.exported = 0;
        button.performClick();
        AppRunner.waitUntil(() -> listener.saved != null);
        com.lanmezo.universal.media.Metadata metadata = listener.saved.metadata();
        boolean cloud = metadata.storage() == com.lanmezo.universal.media.Metadata.Storage.CLOUD;
        System.out.println("  snapshot saved: " + metadata.extension() + ", " + metadata.origin() + ", " + metadata.storage()
                + ", case report " + metadata.caseReportId() + "; listed in " + (cloud ? "uploads: " + Universal.media().uploads().contains(listener.saved.media())
                : "exports: " + Universal.media().exports().contains(listener.saved.media())));
        if (cloud) return;
        AppRunner.waitUntil(() -> user.answer("PermissionsActivity") && listener.exported > 0);
        String folder = RuntimeEnvironment.getApplication().getString(R.string.universal_feature_media_export_directory);
        String[] files = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), folder).list();
        java.util.Arrays.sort(files);
        System.out.println("  storage permission granted; exported to Pictures/" + folder + ": " + files.length + " files ("
                + String.join(", ", files).replaceAll("[0-9]+\\.", "*.") + ")");
    }

    interface Start {
        void run() throws Exception;
    }

    private void guestCall(String distribution, String link) throws Exception {
        guestCall(distribution, link, () -> { });
    }

    private void guestCall(String distribution, String link, Start inCall) throws Exception {
        call(distribution + ": Universal.start(" + link + ")", () -> Universal.start(link), inCall);
    }

    private void call(String heading, Start start) throws Exception {
        call(heading, start, () -> { });
    }

    /** In the call, the host app saves UHD pictures for the cloud (a group of two and one alone) and uploads an AR picture with its measures. */
    private void uhdAndAr() throws Exception {
        Session session = Session.get();
        net.midanex.sdk.Call call = net.midanex.sdk.Rtcc.instance().call().get();
        com.lanmezo.universal.agent.Usecase.SavePicture cloud = new com.lanmezo.universal.agent.Usecase.SavePicture();
        cloud.media = com.lanmezo.universal.agent.Usecase.SavePicture.Media.CLOUD;
        cloud.type = com.lanmezo.universal.agent.Usecase.SavePicture.Type.JPG;
        for (String name : new String[]{"group-1", "group-2", "alone"}) {
            listener.saved = null;
            new com.lanmezo.universal.media.SaveMediaTask(RuntimeEnvironment.getApplication(), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888),
                    com.lanmezo.universal.media.Metadata.createUhd(call, name, session, session.caseReportId(), com.lanmezo.universal.media.Metadata.Origin.UHD,
                            session.usecase, cloud, null, name.startsWith("group") ? "group" : null, 48.85, 2.35)).execute();
            AppRunner.waitUntil(() -> listener.saved != null);
        }
        System.out.println("  the app saves 3 UHD pictures for the cloud (a group of two, one alone); uploads listed: " + Universal.media().uploads().size());
        com.lanmezo.universal.ar.ArPictureUpload upload = new com.lanmezo.universal.ar.ArPictureUpload.Builder(session.caseReportId(),
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)).latLng(48.85, 2.35)
                .measures(new com.lanmezo.universal.ar.ArPosition[]{new com.lanmezo.universal.ar.ArPosition(0, 0, 0), new com.lanmezo.universal.ar.ArPosition(0.5, 0, 0.25)}).build();
        Object[] answer = AgentUser.ask(com.lanmezo.universal.ar.ArPictureUploadCallback.class, cb -> Universal.ar().upload(session, upload, cb));
        System.out.println("  AR picture upload (ARCore " + Universal.ar().getArCoreState() + "): " + answer[0]
                + "; the backend keeps " + GuestUser.received("v2/ar-pictures").size() + " AR picture");
    }

    /** What waits for the cloud is uploaded by UploaderService once the call ended; what the backend received. */
    private void uploads() throws Exception {
        if (Universal.media().uploads().isEmpty()) return;
        int waiting = Universal.media().uploads().size();
        GuestUser.uploads();
        List<String> received = new ArrayList<>();
        for (String route : new String[]{"v1.7/user/uploadPictures", "v2/upload-picture-groups", "v2/upload-pictures"}) {
            java.util.Set<String> signers = new java.util.TreeSet<>();
            for (com.google.gson.JsonObject upload : GuestUser.received(route)) signers.add(upload.get("signer").getAsString());
            received.add(GuestUser.received(route).size() + " on " + route + " " + signers);
        }
        System.out.println("  UploaderService uploads the " + waiting + " pictures; left to upload: " + Universal.media().uploads().size()
                + ", failures: " + Universal.media().failures().size() + "; the backend received: " + String.join(", ", received));
    }

    /** Starts a call, prints what the user sees, hangs up from the notification, prints the case's reports. */
    private void call(String heading, Start start, Start inCall) throws Exception {
        System.out.println(heading);
        listener.steps.clear();
        user.shown.clear();
        start.run();
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        Session session = Session.get();
        System.out.println("  steps: " + String.join(" > ", listener.steps));
        List<String> screens = new ArrayList<>();
        for (android.app.Activity shown : user.shown) screens.add(shown.getClass().getSimpleName());
        System.out.println("  screens shown: " + String.join(", ", screens));
        Notification notification = user.notification();
        System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + notification.actions[0].title + "]");
        android.view.View snapshot = user.shown.get(user.shown.size() - 1).getWindow().getDecorView().findViewWithTag(CallButton.SNAPSHOT);
        if (snapshot != null) snapshot(snapshot);
        inCall.run();
        System.out.println("  the user taps " + notification.actions[0].title);
        user.tapNotificationAction();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));
        // The case's reports reach the backend after the call: wait for the end's.
        String id = session.caseReportId();
        AppRunner.waitUntil(() -> {
            try {
                return GuestUser.reportedStates(id).contains("call-ended");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        System.out.println("  case report " + id + " received: " + String.join(", ", GuestUser.reportedStates(id)));
        uploads();
    }
}
