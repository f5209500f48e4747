package com.lanmezo.universal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

/**
 * Helpers of the SDK's Android side.
 */
public final class Utils {

    /** "1.2 KB" for 1234; bytes below 1 KB as "N B". */
    public static String bytes2size(long bytes) {
        if (bytes < 1000) return bytes + " B";
        final int exponent = (int) (Math.log(bytes) / Math.log(1000));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1000, exponent), "KMGTPE".charAt(exponent - 1));
    }

    /** The device's maker and model, for example "Google Pixel 7". */
    public static String deviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The activity class that the app names in its manifest meta-data under the key, or null when
     * it names none (or a class that doesn't exist).
     */
    public static Class<?> extractActivityClassFromMetaData(Context context, String key) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final String name = info.metaData != null ? info.metaData.getString(key) : null;
            return name != null ? Class.forName(name) : null;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }

    public static Locale getUserLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** True when the activity was started again from the recent apps list. */
    public static boolean isLaunchedFromRecents(Activity activity) {
        return (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Shows the text (formatted with the arguments) from any thread; a missing text shows nothing. */
    public static void safeToast(final Context context, final int duration, final int resId, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, context.getString(resId, args), duration).show();
                } catch (Exception e) {
                    // The text is missing: nothing to show.
                }
            }
        });
    }

    /** Opens the app at its launcher activity. */
    public static void startLaunchIntent(Context context) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The intent when an activity can answer it, else null. */
    public static Intent validateIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    private Utils() {}
}
