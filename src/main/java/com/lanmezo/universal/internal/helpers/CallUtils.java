/*
 * Static helpers used around a call. They build intents for picking images or videos, or for
 * taking a camera photo into an app-private temp file shared through a file provider. They
 * classify the device's network and screen size, and inspect a Call's video and screenshare
 * modules to decide which side's video is shown. prepareForPicture drives the snapshot flow: it
 * may stop outgoing video and hand the work to a VideoStopListener registered on the SDK bus, or
 * start screenshare, and it returns true only when a picture can be taken right away. The
 * remaining helpers report by toast how a call ended, join path segments, and read whole files
 * through Okio, returning null on any failure.
 */
package com.lanmezo.universal.internal.helpers;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.ui.ScreenshareMode;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.model.CallParameters;
import com.lanmezo.universal.model.Session;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.util.Utils;

import okio.BufferedSource;
import okio.Okio;

public class CallUtils {

    /**
     * Second resolution with a fixed US locale keeps the digits ASCII whatever the device locale;
     * two temp images made within the same second get the same file name.
     */
    public static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Coarse connection class returned by getNetworkType; WIFI also covers WiMAX and Ethernet
     * links.
     */
    public enum NetworkType {
        UNKNOWN(""),
        MOBILE_2G("2G"),
        MOBILE_3G("3G"),
        MOBILE_4G("4G"),
        MOBILE_5G("5G"),
        WIFI("wifi");


        NetworkType(String name) {
        }
    }

    private static void makeWritable(File file) {
        if (!Utils.hasNougat()) {
            // Before Nougat, make the file world-writable so that other apps can write into it.
            file.setWritable(true, false);
        }

    }

    /**
     * Builds a fresh .jpg path under filesDir/universal/tmp, creating the folder first; the file
     * itself is not created here and is left for whoever writes to the URI built in
     * createCameraIntent.
     */
    private static File newTempImageFile(Context context) {
        File dir = new File(context.getFilesDir(), "universal/tmp/");
        dir.mkdirs();
        File file = new File(dir, FILENAME_FORMAT.format(new Date()) + ".jpg");
        makeWritable(file);
        return file;
    }

    /**
     * Lets the user choose any openable image document; the intent goes through validateIntent,
     * and callers get whatever that helper returns.
     */
    public static Intent createImagePickIntent(Context context) {
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return com.lanmezo.universal.util.Utils.validateIntent(context, intent);
    }

    private static String getOpenDocumentAction() {
        // ACTION_OPEN_DOCUMENT exists from KitKat (API 19); older releases fall back to
        // ACTION_GET_CONTENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
    }

    /**
     * Prepares an image-capture intent whose output is a new temp file exposed as a content URI
     * under UniversalFileProvider's authority, with read and write grants so the receiving camera
     * app can fill it.
     */
    public static Intent createCameraIntent(Context context) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = newTempImageFile(context.getApplicationContext());
        String authority = UniversalFileProvider.getAuthority(context);
        Uri photoUri = FileProvider.getUriForFile(context, authority, photoFile);

        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // On API 16 to 21, also attach the output URI as clip data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // URI grant flags apply to an intent's data and clip data, not to its extras, so for
            // these releases the output URI is also placed in clip data.
            cameraIntent.setClipData(ClipData.newRawUri("", photoUri));
        }
        return com.lanmezo.universal.util.Utils.validateIntent(context, cameraIntent);
    }

    /**
     * Check if video is being received.
     * video is not being received if call is being shared.
     */
    public static boolean isVideoPassive(Session session, Call call) {
        // A missing call, or a busy screenshare (remote sharing, or local sharing in a mode other
        // than SCREEN), counts as not passive.
        if (call == null || isScreenshareBusy(session, call, call.screenshare())) {
            // screenshare busy
            return false;
        }
        VideoModule videoModule = call.video();
        if (videoModule.isReceiving() && !videoModule.isSending()) {
            // receiving only
            return true;
        }

        // From here on, either both directions or neither are active; with no camera source
        // configured the user is treated as an observer.
        VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
        if (cameraSource == null) {
            // observer
            return true;
        }

        if (videoModule.isSending() && cameraSource.isBack()) {
            // back camera
            return false;
        }

        // Reached with a camera source and either a front camera or no outgoing video; the answer
        // then rests only on the producer type, and a MyVideoProducerPlayerView producer means not
        // passive.
        return !(videoModule.producer() instanceof MyVideoProducerPlayerView);
    }

    /**
     * Check if local video is sending
     * video is not being received if call is being shared or receiving
     */
    public static boolean isLocalVideoSending(Session session, Call call) {
        // Same guard as isVideoPassive: no call or a busy screenshare means no local video.
        if (call == null || isScreenshareBusy(session, call, call.screenshare())) {
            return false;
        }

        VideoModule videoModule = call.video();
        if (videoModule.isSending() && !videoModule.isReceiving()) {
            // sending only
            return true;
        }

        // Both directions active: an observer gives false, a back camera gives true, and a front
        // camera gives true only with a MyVideoProducerPlayerView producer, the reverse of
        // isVideoPassive's last test.
        if (call.video().isSending()) {
            VideoModule.CameraSource cameraSource = call.parameters().cameraSource();
            if (cameraSource == null) {
                // observer
                return false;
            }

            if (cameraSource.isBack()) {
                // Back camera is sending.
                return true;
            }

            return call.video().producer() instanceof MyVideoProducerPlayerView;
        }

        // not sending
        return false;
    }

    /**
     * Returns the operator name as the telephony service reports it; no permission check is made
     * here.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Return the general network type.
     *
     * @return 2G, 3G, 4G, 5G, wifi or unknown
     */
    public static NetworkType getNetworkType(Context context) {
        // Without ACCESS_NETWORK_STATE the connectivity query is skipped and UNKNOWN is returned,
        // so the permission-guarded call below is never made unpermitted.
        @SuppressLint("MissingPermission")
        int accessPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE);
        boolean accessGranted = accessPermission == PackageManager.PERMISSION_GRANTED;
        if (!accessGranted) {
            return NetworkType.UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission")
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, also maps to UNKNOWN.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return NetworkType.UNKNOWN;
        }

        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.WIFI;
        }

        // Any transport other than the Wi-Fi-like ones above and mobile gives UNKNOWN; only mobile
        // links go on to the radio technology lookup.
        if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.UNKNOWN;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the radio technology to a generation, e.g. NETWORK_TYPE_LTE gives MOBILE_4G; codes
        // not listed fall through default to UNKNOWN.
        switch (tm.getNetworkType()) {
            default:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NetworkType.UNKNOWN;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.MOBILE_2G;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.MOBILE_3G;

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE_CA
                return NetworkType.MOBILE_4G;

            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
        }
    }

    /**
     * Busy means the remote side is sharing, or this side is sharing in a mode other than SCREEN;
     * sharing the whole screen locally is not busy.
     */
    private static boolean isScreenshareBusy(Session session, Call call, ScreenshareModule screenshareModule) {
        return screenshareModule.isReceiving()
                || (screenshareModule.isSending() && !isScreenshareSending(session, call));
    }

    /**
     * True only while screenshare is sending and the session's producer mode is SCREEN.
     */
    private static boolean isScreenshareSending(Session session, Call call) {
        return call.screenshare().isSending()
                && session.parameters.screenshareProducerMode == ScreenshareMode.SCREEN;
    }

    /**
     * True for a conference call where isVideoPassive is false, for example while screenshare is
     * busy.
     */
    public static boolean isConferenceNoRemoteVideo(Session session, Call call) {
        return call != null
                && call.isConference()
                && !isVideoPassive(session, call);
    }

    /**
     * Returns true only when screenshare is already sending and outgoing video need not stop.
     * False means no snapshot now: either the remote side is sharing, or an async stop or start
     * was launched. The call argument must be non-null, as it is dereferenced at once.
     */
    public static boolean prepareForPicture(Session session, Call call) {
        ScreenshareModule screenshareModule = call.screenshare();
        if (screenshareModule.isReceiving()) {
            return false;
        }
        // The screenshare producer is released before any other check passes, even when the method
        // later returns false.
        screenshareModule.releaseProducer();

        VideoModule videoModule = call.video();
        boolean videoOutWhilePicture = session.usecase.videoOutWhilePicture(session.config);
        boolean disableVideoBeforeSnapshot = !videoOutWhilePicture;
        boolean videoSending = videoModule.isSending();
        boolean screenshareSending = screenshareModule.isSending();
        if (disableVideoBeforeSnapshot && videoSending) {
            // Stop sending video.
            if (!screenshareSending) {
                // The listener is tied to this call and subscribed before the async stop() below,
                // so it exists by the time the stop event is raised.
                Rtcc.instance().bus().register(new VideoStopListener(call));
            }
            // These flags tell later code to restart video after the picture and that a stop is
            // still in flight; they are set before stop() so they are already in place when its
            // event arrives.
            session.parameters.restartVideoAfterPicture = true;
            videoModule.releaseProducer();
            session.parameters.videoStopPending = true;
            videoModule.stop(); // Async operation.
            // snapshot operation is delegated to video stop event listener, return false.
            return false;
        }

        // Make sure screenshare is sending.
        if (!screenshareSending) {
            // Starting screenshare is also asynchronous, so the caller has to try again; a later
            // call finds it sending and returns true.
            screenshareModule.start();
            return false;
        }

        return true;
    }

    /**
     * Same document picker as createImagePickIntent, limited to video types.
     */
    public static Intent createVideoPickIntent(Context context) {
        Intent intent = new Intent(getOpenDocumentAction());
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        return com.lanmezo.universal.util.Utils.validateIntent(context, intent);
    }

    /**
     * Get the 'smallest width' resource qualifier class.
     *
     * @param context the task's context.
     * @return "tablet" on a tablet ; "phone" on a phone.
     */
    public static String getScreenSizeClass(Context context) {
        // Below API 17 getRealMetrics is unavailable, so resource metrics are used, which may
        // leave out system bars; later releases measure the full physical display.
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dm = context.getResources().getDisplayMetrics();
        } else {
            dm = new DisplayMetrics();
            defaultDisplay.getRealMetrics(dm);
        }
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float scaleFactor = dm.density;
        // The smallest side in dp decides the class, e.g. 1200x1920 px at density 2.0 is 600x960
        // dp, smallest 600, so "tablet"; below 600 gives "phone".
        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);
        if (smallestWidth >= 720) {
            return "tablet";
        } else if (smallestWidth >= 600) {
            return "tablet";
        } else {
            return "phone";
        }
    }

    /**
     * Requests permission for an attached USB camera only when a call exists, is sending video,
     * and the parameters allow USB cameras; null parameters count as allowed.
     */
    public static void requestUsbCameraIfNeeded(Context context, Call call, CallParameters parameters) {
        Log.d("USBCamera", "requestUsbCameraIfNeeded() called with: context = [" + context + "]");
        if (call == null) {
            return;
        }
        if (!call.video().isSending()) {
            return;
        }
        if (parameters != null && !parameters.allowUsbCamera) {
            // Usb camera not allowed in the current situation
            return;
        }
        Device device = DeviceManager.instance(context).getDevice();
        // Nothing is done when no device is attached or it already has permission.
        if (device != null && !device.hasPermission()) {
            Log.d("USBCamera", "requestUsbCameraIfNeeded: requestPermission");
            device.requestPermission();
        }
    }

    /**
     * Shows one long toast describing how the call ended; a missing end reason or zero active
     * duration gives the error message instead, and reasons other than the three handled show
     * nothing.
     */
    public static void reportCallEnd(StatusEvent event, Context context) {
        Call call = event.call();
        Call.EndReason endReason = call.endReason();
        if (endReason == null || call.activeDuration() == 0) {
            com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_error);
            return;
        }
        switch (endReason) {
            case LOCAL:
                com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_locally_ended);
                break;
            case REMOTE:
                com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_remotely_ended);
                break;
            case UNEXPECTED:
                com.lanmezo.universal.util.Utils.safeToast(context, Toast.LENGTH_LONG, R.string.universal_call_report_ended_unexpected);
                break;
        }
    }

    /**
     * Joins two segments under a leading slash and returns null when both are empty; e.g. ("/a",
     * "b") builds "//a/b", and the final regex collapses the leading slashes to give "/a/b".
     * Slashes inside or at the end are kept, so ("a/", "b") gives "/a//b".
     */
    public static String joinPaths(String path1, String path2) {
        boolean path1Empty = TextUtils.isEmpty(path1);
        boolean path2Empty = TextUtils.isEmpty(path2);
        if (path1Empty && path2Empty) {
            return null;
        }

        String joined = "/";
        if (path1Empty) {
            joined += path2;
        } else if (path2Empty) {
            joined += path1;
        } else {
            joined += path1 + "/" + path2;
        }

        // 'joined' can contains extra useless leading slashes, fix this.
        return joined.replaceAll("^/+", "/");
    }

    /**
     * Reads the whole file as UTF-8 and returns null on any exception, such as a missing file;
     * finally passes the source to closeSilently even when opening failed and it is still null.
     */
    public static String readUtf8File(File file) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            return source.readUtf8();
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeSilently(source);
        }
    }

    /**
     * Same pattern as readUtf8File but returns raw bytes; the whole file is loaded into memory at
     * once.
     */
    public static byte[] readBytes(File file) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            return source.readByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeSilently(source);
        }
    }
}
