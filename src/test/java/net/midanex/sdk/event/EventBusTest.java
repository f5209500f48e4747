/*
 * Unit tests of EventBus dispatch on a bus that JUnit builds fresh for each test: an overridden
 * handler method, an event that no handler takes, and handlers changed while an event is being
 * dispatched.
 */
package net.midanex.sdk.event;

import static org.junit.Assert.assertEquals;

import net.midanex.sdk.event.util.DeadEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {
    private final EventBus bus = new EventBus();

    static class Counter {
        int count;

        @Event
        public void on(String event) {
            count++;
        }
    }

    static class Overriding extends Counter {
        @Event
        @Override
        public void on(String event) {
            // Both methods carry @Event, yet the bus calls only the override, and only once: 1
            // from super.on plus 10 gives 11, while a second dispatch would give 22.
            super.on(event);
            count += 10;
        }
    }

    @Test
    public void aHandlerOverriddenWithItsSuperCalledRunsOnce() {
        Overriding handler = new Overriding();
        bus.register(handler);
        bus.post("event");
        assertEquals(11, handler.count);
    }

    @Test
    public void anEventNobodyHandlesArrivesAsDeadEvent() {
        // Posted before any DeadEvent handler exists, so only the later 42 is recorded.
        bus.post("no handler, no DeadEvent handler either");
        List<Object> dead = new ArrayList<>();
        bus.register(new Object() {
            @Event
            public void on(DeadEvent<?> event) {
                dead.add(event.event());
            }
        });
        bus.post(42);
        assertEquals(List.of(42), dead);
    }

    @Test
    public void registeringAndUnregisteringDuringADispatchTakeEffectFromTheNextEvent() {
        Counter unregistered = new Counter();
        Counter registered = new Counter();
        bus.register(new Object() {
            @Event
            public void on(String event) {
                // Runs while "first" is dispatched: afterwards neither Counter has counted, so the
                // unregistered one gets no call and the new one only counts from "second".
                bus.unregister(unregistered);
                bus.register(registered);
            }
        });
        bus.register(unregistered);
        bus.post("first");
        assertEquals(0, unregistered.count);
        assertEquals(0, registered.count);
        bus.post("second");
        assertEquals(0, unregistered.count);
        assertEquals(1, registered.count);
    }
}
