package android.com.atlascopco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: the launcher activity of the manifest first,
 * then each activity of the app that the current one starts, while the main looper's time goes on
 * and background work (the network) gets real time too.
 */
public final class AppRunner {
    private static final long STEP_MS = 100;
    private ActivityController<? extends Activity> controller;

    /** Starts the manifest's launcher activity. */
    public static AppRunner launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppRunner runner = new AppRunner();
        runner.controller = start(launcher);
        return runner;
    }

    /** The activity in front (after a recreate, the new instance). */
    public Activity current() {
        return controller.get();
    }

    /** Lets the given time pass, then follows the activities of the app started meanwhile. */
    public Activity idleFor(Duration time) {
        pass(time);
        Intent next;
        while ((next = shadowOf(current()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current().getPackageName())) {
                controller = start(next);
                pass(time);
            }
        }
        return current();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            pass(Duration.ofMillis(STEP_MS));
        }
    }

    /**
     * Starts or stops a stand-in server of stubs/server (a class of package standin) outside
     * Robolectric's sandbox, so that one instance serves the whole run.
     */
    public static void server(String name, boolean on) {
        try {
            Class<?> type = Class.forName("standin." + name, true, ClassLoader.getSystemClassLoader());
            type.getMethod(on ? "start" : "stop").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS / 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
