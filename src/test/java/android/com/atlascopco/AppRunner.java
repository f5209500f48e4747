package android.com.atlascopco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the app under Robolectric as Android would: the launcher activity of the manifest first,
 * then each activity of the app that the current one starts, while the main looper's time goes on.
 */
public final class AppRunner {
    private Activity current;

    /** Starts the manifest's launcher activity. */
    public static AppRunner launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppRunner runner = new AppRunner();
        runner.current = start(launcher);
        return runner;
    }

    public Activity current() {
        return current;
    }

    /** Lets the given time pass on the main looper, then follows the activities started meanwhile. */
    public Activity idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                current = start(next);
                shadowOf(Looper.getMainLooper()).idleFor(time);
            }
        }
        return current;
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
