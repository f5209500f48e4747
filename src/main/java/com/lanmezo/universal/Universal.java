/*
 * Provides one process-wide entry point that owns the SDK's feature modules and turns calls from
 * the host app into scenario runs. init must come first: it initializes Rtcc and builds the single
 * instance, whose constructor registers it on the Rtcc event bus and creates each module with the
 * application context. The static module accessors read that instance, so calling them before init
 * throws a NullPointerException. Each start overload logs, logs and returns on a null argument,
 * then either hands a Scenario to the scenario module or parses a deep link and executes it.
 */
package com.lanmezo.universal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.ar.UniversalAr;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.fcm.UniversalFcm;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.media.UniversalMedia;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.permission.PermissionsEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.UniversalScenario;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;
import com.lanmezo.universal.util.Deeplink;
import com.lanmezo.universal.util.UniversalSettings;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

public final class Universal {

    /**
     * Returns null until init has run; the accessors below dereference it without a check.
     */
    public static Universal instance() {
        return instance;
    }

    public static Context context() {
        return instance().context;
    }

    public static UniversalAgent agent() {
        return instance().agent;
    }

    public static UniversalFcm fcm() {
        return instance().fcm;
    }

    public static UniversalGuest guest() {
        return instance().guest;
    }

    public static UniversalMedia media() {
        return instance().media;
    }

    public static UniversalScenario scenario() {
        return instance().scenario;
    }

    public static Logger logger() {
        return logger;
    }

    /** Logs an error and returns true when the given value is null. */
    private static boolean abortIfNull(Object object, String name) {
        if (object == null) {
            logger().e("[%s] must not be null", name);
            return true;
        }
        return false;
    }

    /**
     * Double-checked locking lets concurrent callers create the instance only once, and later
     * calls keep the first context. Rtcc.init runs on every call, outside the check, and before
     * the constructor, which registers with Rtcc.instance().bus().
     */
    public static void init(Context context) {
        Rtcc.init(context);
        if (instance == null) {
            synchronized (Universal.class) {
                if (instance == null) {
                    instance = new Universal(context);
                }
            }
        }
    }

    public static void start(Scenario scenario) {
        logger().i(String.format("Universal.start(scenario=%s)", scenario));
        if (abortIfNull(scenario, "scenario")) {
            return;
        }
        instance().scenario.start(scenario);
    }

    public static void start(Intent intent) {
        logger().i(String.format("Universal.start(intent=%s)", intent));
        if (abortIfNull(intent, "intent")) {
            return;
        }
        Deeplink.parse(intent.getData()).execute(context());
    }

    public static void start(Uri uri) {
        logger().i(String.format("Universal.start(uri=%s)", uri));
        if (abortIfNull(uri, "uri")) {
            return;
        }
        Deeplink.parse(uri).execute(context());
    }

    public static void start(String url) {
        logger().i(String.format("Universal.start(url=%s)", url));
        if (abortIfNull(url, "url")) {
            return;
        }
        Deeplink.parse(Uri.parse(url)).execute(context());
    }

    /**
     * Wraps the config's reference-fetch step in a one-step scenario. If FetchReferenceStep.next
     * returns null, nothing starts and only an error is logged.
     */
    public static void start(Config config) {
        logger().i(String.format("Universal.start(config=%s)", config));
        if (abortIfNull(config, "config")) {
            return;
        }
        Step step = FetchReferenceStep.next(config);
        if (abortIfNull(step, "step")) {
            return;
        }
        instance().scenario.start(Scenario.with(step));
    }

    /**
     * Interrupts whatever the scenario module is running; init must have run.
     */
    public static void stop() {
        logger().i("Universal.stop()");
        instance().scenario.interrupt();
    }

    /**
     * Listeners receive bus events through methods annotated with Event, as the handlers at the
     * end of this class do. Utils.checkNotNull rejects a null listener before the bus is touched.
     */
    public static void register(Object listener) {
        Utils.checkNotNull(listener, "listener");
        Rtcc.instance().bus().register(listener);
    }

    public static Handler uiHandler() {
        return UI_HANDLER;
    }

    public static void unregister(Object listener) {
        Utils.checkNotNull(listener, "listener");
        Rtcc.instance().bus().unregister(listener);
    }

    /**
     * These fields must stay above the static block: static initializers run in textual order, and
     * the block calls logger(), which would return null if the field were not yet set.
     */
    private static final Logger      logger = Logger.get("UNIVERSAL");
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    static {
        logger().trace("Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA, BuildConfig.BUILD_TYPE);
    }
    private final Context            context;
    private final UniversalAgent     agent;
    private final UniversalFcm       fcm;
    private final UniversalGuest     guest;
    private final UniversalMedia     media;
    private final UniversalScenario  scenario;
    private final UniversalSettings  settings;
    private final UniversalAr        ar;
    /**
     * Assigned only by init, under the class lock.
     */
    private static       Universal   instance;

    public static UniversalSettings settings() {
        return instance().settings;
    }
    public static UniversalAr ar() {
        return instance().ar;
    }

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * on to an Activity. register(this) subscribes the Event handlers below to the Rtcc bus.
     */
    private Universal(Context context) {
        register(this);
        this.context  = context.getApplicationContext();
        this.settings = new UniversalSettings(this.context);
        this.fcm      = new UniversalFcm(this.context);
        this.agent    = new UniversalAgent(this.context);
        this.guest    = new UniversalGuest(this.context);
        this.media    = new UniversalMedia(this.context);
        this.scenario = new UniversalScenario(this.context);
        this.ar       = new UniversalAr(this.context);
        //Init
        CallOverlay.instance(this.context);

    }

    /**
     * Shows the PING notification for each Ping event delivered on the bus.
     */
    @Event
    public void onPing(Ping ping) {
        UniversalNotification.PING.show(context, ping);
    }

    /**
     * A DeadEvent wraps an event that no listener handled. Only an unhandled ConsentRequestEvent
     * is logged; other dead events are ignored.
     */
    @Event
    public void onDeadEvent(DeadEvent<?> deadEvent) {
        final Object event = deadEvent.event();
        if (event instanceof ConsentRequestEvent) {
            logger().e("Consent requested but there is currently no listener!");
        }
    }

    /**
     * Only denials are logged; granted results are ignored.
     */
    @Event
    public void onPermissionsEvent(PermissionsEvent permissionsEvent) {
        if (!permissionsEvent.granted()) {
            logger().i(permissionsEvent.toString());
        }
    }
}
