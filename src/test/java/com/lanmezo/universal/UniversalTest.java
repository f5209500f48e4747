/*
 * Checks the SDK's entry points under Robolectric: its bus delivers posted events only to
 * registered listeners, and a guest link either fetches its reference or, for an unknown hash,
 * fails that step and ends the scenario. Before each test the SDK is rebuilt and the test
 * registers itself. Its onStep and onScenario handlers then record every step state and scenario
 * status as strings in events, which the link tests wait on and assert against.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.com.atlascopco.AppRunner;

import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniversalTest {
    /**
     * Entries look like "FetchReferenceStep SUCCESS" or "Scenario ENDED".
     */
    private final List<Object> events = new ArrayList<>();

    @ClassRule
    public static final GuestUser.Backend backend = new GuestUser.Backend();

    /** A fresh SDK on this test's application, its scenario service bindable as on a device. */
    @Before
    public void init() throws Exception {
        // The sandbox keeps statics from test to test: drop the SDK made for an earlier one.
        GuestUser.freshSdk();
        Universal.register(this);
    }

    @Event
    public void onStep(Step.StateEvent event) {
        events.add(event.step().getClass().getSimpleName() + " " + event.state());
    }

    @Event
    public void onScenario(Scenario.StatusEvent event) {
        events.add("Scenario " + event.status());
    }

    @Test
    public void initBuildsTheSdkAndItsBusCarriesEventsToListeners() {
        List<String> heard = new ArrayList<>();
        // An anonymous listener whose @Event method takes a String, so plain string posts reach
        // it.
        Object listener = new Object() {
            @Event
            public void on(String event) {
                heard.add(event);
            }
        };
        Universal.register(listener);
        Rtcc.instance().bus().post("one");
        Universal.unregister(listener);
        // Posted after unregistering, so only "one" is heard.
        Rtcc.instance().bus().post("two");

        assertEquals(List.of("one"), heard);
    }

    @Test
    public void aGuestLinkFetchesItsReferenceFromTheBackend() {
        Universal.start("https://api.universal.example/call/guest-demo");
        AppRunner.waitUntil(() -> events.contains("FetchReferenceStep SUCCESS"));

        Session session = Session.get();
        assertEquals("demo-app", session.appId());
        assertEquals("guest-demo", session.config.hash());
        assertNotNull(session.caseReportId());
        // Stops the scenario so it does not run on into the next test.
        Universal.stop();
    }

    @Test
    public void anUnknownHashAnsweredWithAnErrorEndsTheScenario() {
        Universal.start("https://api.universal.example/call/unknown");
        AppRunner.waitUntil(() -> events.contains("Scenario ENDED"));

        assertTrue(events.contains("FetchReferenceStep FAILURE"));
    }
}
