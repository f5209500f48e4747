package com.lanmezo.universal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.com.atlascopco.AppRunner;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.scenario.ScenarioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's user under Robolectric: opens each activity the SDK starts, answers the consent
 * dialog and the permission request as told, and taps the notification's action.
 */
public final class GuestUser {
    boolean acceptsConsent = true;
    boolean grants = true;
    final List<Activity> shown = new ArrayList<>();
    /** Where each screen shown is saved as a PNG, when set. */
    java.io.File screenshots;
    private final ScenarioService service;

    /** The backend stand-in, started for a test class (as its @ClassRule) and stopped after it. */
    public static final class Backend extends org.junit.rules.ExternalResource {
        @Override
        protected void before() {
            AppRunner.server("BackendServer", true);
        }

        @Override
        protected void after() {
            AppRunner.server("BackendServer", false);
        }
    }

    GuestUser(ScenarioService service) {
        this.service = service;
    }

    /** A fresh SDK on this test's application, its scenario service bindable as on a device. */
    public static ScenarioService freshSdk() throws ReflectiveOperationException {
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        Universal.init(app);
        ScenarioService service = Robolectric.setupService(ScenarioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class), service.onBind(null));
        return service;
    }

    /**
     * Drops the SDK that an earlier test made (the sandbox keeps statics from test to test) and the
     * REST clients made for an earlier backend stand-in's port.
     */
    static void resetSdk() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{Universal.class, net.midanex.sdk.Rtcc.class, com.lanmezo.universal.media.MediaExporter.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field retrofits = com.lanmezo.universal.api.Apis.class.getDeclaredField("retrofits");
        retrofits.setAccessible(true);
        ((java.util.Map<?, ?>) retrofits.get(null)).clear();
    }

    /** Opens and answers what the SDK started since the last call; true once `name` was shown. */
    boolean answer(String name) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) continue; // the system's permission dialog
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shown.add(activity);
                if (screenshots != null) save(activity);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) answerPermissions(activity, request);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(acceptsConsent ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        for (Activity activity : shown) if (activity.getClass().getSimpleName().equals(name)) return true;
        return false;
    }

    void save(Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        screenshots.mkdirs();
        try (java.io.FileOutputStream png = new java.io.FileOutputStream(new java.io.File(screenshots, shown.size() + "-" + activity.getClass().getSimpleName() + ".png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request) {
        String[] names = request.requestedPermissions;
        if (grants) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, names, results);
    }

    /** The scenario's foreground notification. */
    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Taps the notification's action (abort or hang up), delivered to the scenario service. */
    void tapNotificationAction() throws Exception {
        notification().actions[0].actionIntent.send();
        Intent intent, last = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) last = intent;
        service.onStartCommand(last, 0, 1);
    }

    /** The states of the updates the backend stand-in received for the case report of this id, in order. */
    static java.util.List<String> reportedStates(String id) throws ReflectiveOperationException {
        String json = (String) Class.forName("standin.BackendServer", true, ClassLoader.getSystemClassLoader())
                .getMethod("caseReport", String.class).invoke(null, id);
        java.util.List<String> states = new java.util.ArrayList<>();
        com.google.gson.JsonObject report = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        if (report.has("updates")) {
            for (com.google.gson.JsonElement update : report.getAsJsonArray("updates")) {
                states.add(update.getAsJsonObject().get("state").getAsString());
            }
        }
        return states;
    }
    /** Triggers the upload of what waits for the cloud and runs the UploaderService it starts until it stops itself. */
    static void uploads() {
        Application app = RuntimeEnvironment.getApplication();
        Universal.media().triggerUpload();
        Intent[] started = new Intent[1];
        AppRunner.waitUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(UploaderService.class.getName())) started[0] = intent;
            return started[0] != null;
        });
        UploaderService service = Robolectric.buildService(UploaderService.class, started[0]).create().startCommand(0, 1).get();
        AppRunner.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** What the backend stand-in received on this upload route, in order. */
    static List<JsonObject> received(String route) throws ReflectiveOperationException {
        String json = (String) Class.forName("standin.BackendServer", true, ClassLoader.getSystemClassLoader())
                .getMethod("uploads").invoke(null);
        List<JsonObject> uploads = new ArrayList<>();
        for (JsonElement upload : JsonParser.parseString(json).getAsJsonArray()) {
            if (upload.getAsJsonObject().get("route").getAsString().equals(route)) uploads.add(upload.getAsJsonObject());
        }
        return uploads;
    }
}
