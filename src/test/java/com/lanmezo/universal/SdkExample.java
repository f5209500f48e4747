package com.lanmezo.universal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.com.atlascopco.AppRunner;
import android.content.ComponentName;
import android.app.Notification;

import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SDK's example, run by `mvn -B -q test -Dtest=SdkExample`: what a host app and its user do
 * with the SDK, against the backend stand-in (stubs/server/standin/BackendServer). A pin-code call
 * runs to its end (consent accepted on the loading screen, permissions granted, hung up from the
 * notification); an ACD call waits in the queue until Universal.stop(). Each screen shown is
 * saved as a PNG into target/sdk-example/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

    @BeforeClass
    public static void startBackend() {
        AppRunner.server("BackendServer", true);
    }

    @AfterClass
    public static void stopBackend() {
        AppRunner.server("BackendServer", false);
    }

    /** The host app's listener, registered on the SDK's bus. */
    public static class Listener {
        String reached = "";
        int queued;

        @Event
        public void onScenario(Scenario.StatusEvent event) {
            System.out.println("scenario " + event.status());
        }

        @Event
        public void onStep(Step.StateEvent event) {
            reached = event.step().getClass().getSimpleName() + " " + event.state();
            System.out.println("  step " + reached);
        }

        @Event
        public void onQueue(AcdQueueEvent event) {
            queued = event.request().index();
            System.out.println("  ACD queue: " + queued + " of " + event.request().length());
        }

        @Event
        public void onCallReport(CallReportEvent event) {
            System.out.println("call report: " + event.result() + ", session case report " + event.session().caseReportId());
        }
    }

    @Test
    public void guestCalls() throws Exception {
        GuestUser.resetSdk();
        Application app = RuntimeEnvironment.getApplication();

        // In the host app's Application.onCreate:
        Universal.init(app);
        Listener listener = new Listener();
        Universal.register(listener);

        // Robolectric binds no service by itself: hand it the SDK's scenario service.
        ScenarioService service = Robolectric.setupService(ScenarioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class), service.onBind(null));
        GuestUser user = new GuestUser(service);
        user.screenshots = new java.io.File("target/sdk-example");

        // When the app opens a link (a deeplink intent, a URL or a Uri):
        String link = "https://api.universal.example/call/guest-code?pin=123456";
        System.out.println("Universal.start(" + link + ")");
        Universal.start(link);
        AppRunner.waitUntil(() -> user.answer("CallActivity"));
        Session session = Session.get();
        System.out.println("reference: app " + session.appId() + ", case report " + session.caseReportId());
        for (android.app.Activity shown : user.shown) {
            System.out.println("screen shown: " + shown.getClass().getSimpleName());
        }
        Notification notification = user.notification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + notification.actions[0].title + "]");
        System.out.println("the user taps " + notification.actions[0].title);
        user.tapNotificationAction();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));

        link = "https://api.universal.example/call/guest-acd";
        System.out.println("Universal.start(" + link + ")");
        Universal.start(link);
        AppRunner.waitUntil(() -> user.answer("") || listener.queued > 0);
        android.app.Activity loading = user.shown.get(user.shown.size() - 1);
        System.out.println("loading screen: " + ((android.widget.TextView) loading.findViewById(R.id.universal_loading_title)).getText()
                + " / " + ((android.widget.TextView) loading.findViewById(R.id.universal_loading_message)).getText());
        System.out.println("Universal.stop()");
        Universal.stop();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));
        Universal.unregister(listener);
    }
}
