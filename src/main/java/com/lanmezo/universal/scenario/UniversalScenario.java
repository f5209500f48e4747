/*
 * Holds at most one current Scenario and serializes starting, resuming and interrupting it under a
 * single lock. The constructor registers this object on the Rtcc event bus, so an ENDED status
 * event for the held scenario clears the field and frees the slot for the next start(). start()
 * accepts only IDLE scenarios and will not replace an ACTIVE one; it resumes the running one
 * instead. The read-only accessors get(), status() and step() take no lock and report null or IDLE
 * when nothing is held.
 */
package com.lanmezo.universal.scenario;

import android.content.Context;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public class UniversalScenario {

    private static final Logger logger = Logger.get("UniversalScenario");

    /**
     * Guards the writes to scenario and the calls made on it in interrupt(), resume(), start() and
     * the status event handler.
     */
    private final Object lock = new Object();

    private Scenario scenario;

    public UniversalScenario(Context context) {
        Rtcc.instance().bus().register(this);
    }

    public Scenario get() {
        return scenario;
    }

    public void interrupt() {
        synchronized (lock) {
            logger.i("interrupt()");
            if (scenario != null) {
                scenario.interrupt();
            }
        }
    }

    public boolean is(Scenario.Status status) {
        return status() == status;
    }

    @Event
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        synchronized (lock) {
            switch (event.status()) {
                case ENDED:
                    // The identity check means an ENDED event from a scenario that was already
                    // replaced leaves the newer scenario in place.
                    if (scenario == event.scenario()) {
                        scenario = null;
                    }
                    break;
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            logger.i("resume()");
            if (scenario != null && scenario.is(Scenario.Status.ACTIVE)) {
                scenario.resume();
            }
        }
    }

    /**
     * Start a new {@link Scenario}.
     * If another Scenario is running, the new one will not be started.
     * @param newScenario the scenario to be started
     */
    public void start(Scenario newScenario) {
        synchronized (lock) {
            // print() is called before the null check on the next line, so a null argument is
            // logged as null and then rejected by checkNotNull.
            logger.d("start(%s)", print(newScenario));
            Utils.checkNotNull(newScenario, "scenario");
            // A scenario that is already ACTIVE or ENDED is logged and dropped, and the held
            // scenario is left untouched.
            if (newScenario.status() != Scenario.Status.IDLE) {
                logger.e("Scenario must be in [%s] status to be started, but was [%s]",
                        Scenario.Status.IDLE, newScenario.status());
                return;
            }
            if (scenario != null) {
                switch (scenario.status()) {
                    case IDLE:
                    case ENDED:
                        // safe exit
                        logger.d("Replacing [%s] with [%s]", print(scenario), print(newScenario));
                        break;
                    case ACTIVE:
                        // not a valid situation
                        logger.e("Can't start a new Scenario while another Scenario is currently running...");
                        // The running scenario keeps its place and is resumed; newScenario is
                        // discarded without ever being started.
                        scenario.resume();
                        return;
                    default:
                        break;
                }
            }
            scenario = newScenario;
            scenario.start();
        }
    }

    public Scenario.Status status() {
        // The field is read once into a local, so the null check and the status() call use the
        // same reference even if the event handler clears the field in between.
        Scenario current = scenario;
        return current != null ? current.status() : Scenario.Status.IDLE;
    }

    public Step step() {
        Scenario current = scenario;
        if (current == null) {
            return null;
        }
        return current.step();
    }

    private static String print(com.lanmezo.universal.scenario.Scenario scenario) {
        if (scenario == null) {
            return null;
        }
        Class clazz = scenario.getClass();
        // The result is the class name, then "@", then hashCode() in hex; a null scenario gives
        // null.
        return clazz.getName() + "@" +
                Integer.toHexString(scenario.hashCode());
    }

}
