package com.lanmezo.universal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.com.atlascopco.AppRunner;
import android.content.ComponentName;
import android.content.Intent;

import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.Event;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example, run by `mvn -B -q test -Dtest=SdkExample`: what a host app does with the SDK,
 * against the backend stand-in (stubs/server/standin/BackendServer). It starts a guest link and
 * prints the scenario's events as they come, up to the step that asks for the call permissions.
 */
@RunWith(RobolectricTestRunner.class)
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

        @Event
        public void onScenario(Scenario.StatusEvent event) {
            System.out.println("scenario " + event.status());
        }

        @Event
        public void onStep(Step.StateEvent event) {
            reached = event.step().getClass().getSimpleName() + " " + event.state();
            System.out.println("  step " + reached);
        }
    }

    @Test
    public void guestLink() {
        Application app = RuntimeEnvironment.getApplication();

        // In the host app's Application.onCreate:
        Universal.init(app);
        Listener listener = new Listener();
        Universal.register(listener);

        // Robolectric binds no service by itself: hand it the SDK's scenario service.
        ScenarioService service = Robolectric.setupService(ScenarioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class), service.onBind(null));

        // When the app opens a link (a deeplink intent, a URL or a Uri):
        String link = "https://api.universal.example/call/guest-demo";
        System.out.println("Universal.start(" + link + ")");
        Universal.start(link);
        AppRunner.waitUntil(() -> listener.reached.startsWith("PermissionsStep") || !Universal.scenario().is(Scenario.Status.ACTIVE));

        Session session = Session.get();
        if (session != null) {
            System.out.println("reference: app " + session.appId() + ", case report " + session.caseReportId());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started (latest first): " + started.getComponent().getShortClassName());
        }

        System.out.println("Universal.stop()");
        Universal.stop();
        AppRunner.waitUntil(() -> !Universal.scenario().is(Scenario.Status.ACTIVE));
        Universal.unregister(listener);
    }
}
