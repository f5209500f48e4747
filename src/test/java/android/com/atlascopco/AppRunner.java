package android.com.atlascopco;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.com.atlascopco.activity.BaseActivity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: the launcher activity of the manifest first,
 * then each activity of the app that the one in front starts, with the results of those started
 * for a result handed back when they finish, while the main looper's time goes on and background
 * work (the network) gets real time too. Permission requests are answered as a user who grants
 * them; what the app asks other apps to do is kept in {@link #external}.
 */
public final class AppRunner {
    private static final long STEP_MS = 100;
    private final List<Started> stack = new ArrayList<>();
    /** Intents that the app started for activities of other apps, in order. */
    public final List<Intent> external = new ArrayList<>();
    /** The app's account authenticator's answer to the last "Add account": the account added, or the error. */
    public Bundle accountAnswer;

    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Starts the manifest's launcher activity. */
    public static AppRunner launch() {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner runner = new AppRunner();
        runner.push(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        return runner;
    }

    /** The activity in front (after a recreate, the new instance). */
    public Activity current() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the given time pass, then follows what the app started or finished meanwhile. */
    public Activity idleFor(Duration time) {
        pass(time);
        boolean changed = true;
        while (changed) {
            changed = finishDone();
            ShadowActivity front = shadowOf(current());
            ShadowActivity.IntentForResult next = front.getNextStartedActivityForResult();
            if (next != null) {
                changed = true;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    grant(current(), next);
                } else if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(current().getPackageName())) {
                    stack.get(stack.size() - 1).controller.pause().stop();
                    push(next.intent, next.requestCode);
                } else {
                    external.add(next.intent);
                }
            }
            if (changed) pass(time);
        }
        return current();
    }

    /**
     * Does what a user does on the screen in front: taps the drawer item or the view with that
     * label; with "search:text", types into the search field and presses the keyboard's action; with
     * "Back", presses Back; with "Add account", adds an account of the app's type as the system's
     * accounts settings do; with "Sign in", calls AtlasApp.loginMsal as the drawer's login item
     * (which updateDrawerMenu hides) does. Then lets a second pass and gives the activity in front.
     */
    public Activity act(String step) {
        perform(current(), step);
        return idleFor(Duration.ofSeconds(1));
    }

    private void perform(Activity activity, String step) {
        if (step.equals("Back")) {
            activity.onBackPressed();
        } else if (step.equals("Add account")) {
            addAccount(activity);
        } else if (step.equals("Sign in")) {
            ((AtlasApp) activity.getApplication()).loginMsal((BaseActivity) activity);
        } else if (step.startsWith("search:")) {
            EditText search = activity.findViewById(R.id.eSearch);
            search.setText(step.substring("search:".length()));
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            for (int i = 0; drawer != null && i < drawer.getMenu().size(); i++) {
                MenuItem item = drawer.getMenu().getItem(i);
                if (item.isVisible() && step.contentEquals(item.getTitle())) {
                    drawer.getMenu().performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
            View view = find(activity.getWindow().getDecorView(), step);
            if (view == null) throw new AssertionError("Nothing labelled \"" + step + "\" shows");
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
    }

    /**
     * What the system's "add account" does: binds the app's account authenticator, asks it to add
     * an account of its type, starts the screen it answers with and keeps its final answer.
     */
    private void addAccount(Activity activity) {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
        ResolveInfo service = activity.getPackageManager().queryIntentServices(bind, 0).get(0);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(type, bind).create().get().onBind(bind));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
                    if (screen != null) activity.startActivity(screen);
                    else accountAnswer = result;
                }

                @Override
                public void onRequestContinued() {}

                @Override
                public void onError(int errorCode, String errorMessage) {
                    accountAnswer = new Bundle();
                    accountAnswer.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                    accountAnswer.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                }
            }, Config.ACCOUNT_TYPE, null, null, new Bundle());
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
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

    /** Removes the finished activities; the one in front hands its result to the one below. */
    private boolean finishDone() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started started = stack.get(i);
            if (!started.controller.get().isFinishing() || stack.size() == 1) continue;
            changed = true;
            boolean front = i == stack.size() - 1;
            started.controller.pause().stop().destroy();
            stack.remove(i);
            if (front) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
                if (started.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(started.controller.get());
                    shadowOf(below.get()).receiveResult(started.intent, finished.getResultCode(), finished.getResultIntent());
                }
                below.restart().start().resume();
            }
        }
        return changed;
    }

    private static void grant(Activity activity, ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity.getApplication()).grantPermissions(names);
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    private void push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.add(new Started(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        } catch (ClassNotFoundException e) {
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
}
