/*
 * Static helpers around the legacy android.hardware.Camera API: they report device camera
 * features, open and configure a camera from call parameters, and read or change single settings
 * on an open camera. initCamera opens the chosen source and sets its display orientation. It then
 * fills one Parameters object with preview size, frame rate, picture size, focus, flash,
 * stabilization, effect and zoom, and applies it in a single setParameters call. Each public
 * setter on a Camera fetches the parameters, changes them through the matching private Parameters
 * overload, and writes them back, printing any failure. Getters return false, null or 0 when the
 * camera or its parameters are missing.
 */
package net.midanex.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule.CameraSource;
import net.midanex.sdk.VideoModule.Profile;

public final class CameraUtils {

    private static final Logger log = Logger.get(Logger.Internal.CAMERA);
    /**
     * Focus modes tried in order when autofocus is enabled; setFocusMode picks the first one the
     * camera lists as supported, so continuous picture wins over continuous video, then auto, then
     * fixed.
     */
    private static final String[] FOCUS_MODE_ON =
            {Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    Camera.Parameters.FOCUS_MODE_AUTO,
                    Camera.Parameters.FOCUS_MODE_FIXED};
    /**
     * Order tried when autofocus is turned off: auto if supported, else fixed; if neither is
     * listed, the focus mode is left as it was.
     */
    private static final String[] FOCUS_MODE_OFF =
            {Camera.Parameters.FOCUS_MODE_AUTO,
                    Camera.Parameters.FOCUS_MODE_FIXED};

    private CameraUtils() {
    }

    /**
     * Answers from the package manager's feature list, so this and the three checks below describe
     * the device, not an opened camera.
     */
    public static boolean checkAutoFocus(Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    public static boolean checkCamera(Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
    }

    public static boolean checkFlash(Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean checkFront(Context context) {
        return Utils.hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * ByteBuffer.allocate always gives a heap buffer backed by an array, so array() here does not
     * throw.
     */
    public static byte[] createYuvBuffer(int width, int height) {
        return createYuvByteBuffer(width, height).array();
    }

    public static ByteBuffer createYuvByteBuffer(int width, int height) {
        final PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
        // The size is width times height times the bitsPerPixel value PixelFormat reports for
        // NV21.
        final int buffSize = width * height * pixelFormat.bitsPerPixel;
        return ByteBuffer.allocate(buffSize);
    }

    public static String dump(Camera camera) {
        Camera.Parameters parameters = getParameters(camera);
        // Flattened parameters are semicolon-separated key=value pairs, so replacing ';' gives one
        // setting per line; null when the camera is null or its parameters cannot be read.
        return parameters == null ? null : parameters.flatten().replace(";", "\n");
    }

    /**
     * Falls back to the first available source when none was chosen and writes it back into the
     * call parameters, so later reads see the same camera; returns null only if no source exists.
     */
    private static CameraSource extractCameraSource(Call.Parameters parameters) {
        CameraSource cameraSource = parameters.cameraSource();
        if (cameraSource == null) {
            cameraSource = CameraSource.getFirstAvailable();
            if (cameraSource == null) {
                return null;
            }
            parameters.cameraSource(cameraSource);
        }
        return cameraSource;
    }

    /**
     * Keeps the sizes whose width/height ratio equals the preview ratio and returns the one with
     * the largest area. For example, preview 640x480 with 1280x960, 1920x1080 and 2560x1920 yields
     * 2560x1920. Returns null when no ratio matches.
     */
    private static Camera.Size findBestPictureSize(Camera.Size previewSize, List<Camera.Size> sizes) {
        float previewRatio = (float) previewSize.width / previewSize.height;
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (Camera.Size size : sizes) {
                res.append(size.width).append('x').append(size.height).append('@')
                        .append(String.format(Locale.US, "%.2f", (float) size.width / size.height))
                        .append(' ');
            }
            log.d("findBestPictureSize(%d:%d@%f, [%s])", previewSize.width, previewSize.height, previewRatio, res.toString());
        }
        Set<Camera.Size> candidates = new HashSet<>();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            float ratio = (float) size.width / size.height;
            // The float comparison is exact, but 1920x1080 and 1280x720 still match, because both
            // divisions are rounded from the same real value.
            if (previewRatio == ratio) {
                candidates.add(size);
            }
        }
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (Camera.Size candidate : candidates) {
                res.append(candidate.width).append('x').append(candidate.height).append(' ');
            }
            log.d("findBestPictureSize() -> candidates: [%s]", res.toString());
        }
        Camera.Size res = null;
        for (Camera.Size candidate : candidates) {
            int candidateResolution = candidate.width * candidate.height;
            if (res == null || candidateResolution > res.width * res.height) {
                res = candidate;
            }
        }
        log.d("findBestPictureSize() -> " +  (res != null ? res.width + "x" + res.height : null));
        return res;
    }

    /**
     * Camera ranges are in thousandths of a frame per second, hence the multiply: 30 becomes
     * 30000. An exact [30000,30000] range wins at once. Otherwise, ranges that start at the target
     * with a higher top are kept, and the smallest top wins: [30000,60000] beats [30000,120000].
     * Ranges starting below the target are never chosen, so null comes back when none starts at
     * it.
     */
    private static int[] findBestPreviewFps(int fps, List<int[]> ranges) {
        fps *= 1000;
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (int[] range : ranges) {
                res.append(range[0]).append('-').append(range[1]).append(' ');
            }
            log.d("findBestPreviewFps(%d, %s)", fps, res.toString());
        }
        Set<int[]> candidates = new HashSet<>();
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            if (range[0] == fps && range[1] == fps) {
                return range;
            }
            if (range[0] == fps && range[1] > fps) {
                candidates.add(range);
            }
        }
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (int[] candidate : candidates) {
                res.append(candidate[0]).append('x').append(candidate[1]).append(' ');
            }
            log.d("findBestPreviewFps() -> candidates: [%s]", res.toString());
        }
        int[] res = null;
        int lowestMax = Integer.MAX_VALUE;
        for (int[] candidate : candidates) {
            // Every candidate shares the same lower bound, so a smaller maximum means the tighter
            // range.
            int candidateMax = candidate[1];
            if (candidateMax < lowestMax) {
                res = candidate;
                lowestMax = candidateMax;
            }
        }
        log.d("findBestPreviewFps() -> " +  (res != null ? res[0] + ":" + res[1] : null));
        return res;
    }

    /**
     * An exact size in either orientation returns at once, so 720x1280 satisfies a request for
     * 1280x720. Otherwise, sizes sharing the requested width or height compete on how close their
     * area is to the requested area. A request for 1280x720 with 1280x960 and 960x720 picks
     * 960x720 (difference 230400) over 1280x960 (difference 307200). Null if no size shares a
     * dimension.
     */
    private static Camera.Size findBestPreviewSize(int width, int height, List<Camera.Size> sizes) {
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (Camera.Size size : sizes) {
                res.append(size.width).append('x').append(size.height).append(' ');
            }
            log.d("findBestPreviewSize(%d, %d, [%s])", width, height, res.toString());
        }
        Set<Camera.Size> candidates = new HashSet<>();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (width == size.width && height == size.height
                    || width == size.height && height == size.width) {
                return size;
            }
            // Only same-axis matches count here, unlike the swapped comparison in the exact check
            // above.
            if (size.width == width || size.height == height) {
                candidates.add(size);
            }
        }
        if (log.d()) {
            StringBuilder res = new StringBuilder();
            for (Camera.Size candidate : candidates) {
                res.append(candidate.width).append('x').append(candidate.height).append(' ');
            }
            log.d("findBestPreviewSize() -> candidates: [%s]", res.toString());
        }
        int resolution = width * height;
        Camera.Size res = null;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size candidate : candidates) {
            int candidateDiff = Math.abs(resolution - candidate.width * candidate.height);
            if (candidateDiff < diff) {
                res = candidate;
                diff = candidateDiff;
            }
        }
        log.d("findBestPreviewSize() -> " +  (res != null ? res.width + "x" + res.height : null));
        return res;
    }

    /**
     * Angle passed to setDisplayOrientation. For front cameras, the sum of sensor orientation and
     * display rotation is taken and inverted, to account for the mirrored preview: orientation 270
     * with display at 0 gives 360 - 270 = 90. Back cameras subtract: orientation 90 with display
     * at 90 gives 0, and with display at 0 gives 90.
     */
    private static int getDisplayPreviewCorrection(CameraSource cameraSource, Display display) {
        int displayRotation = displayRotationToDegree(display.getRotation());
        if (cameraSource.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraSource.orientation + displayRotation) % 360) % 360;
        } else {
            return (cameraSource.orientation - displayRotation + 360) % 360;
        }
    }

    /**
     * Current color effect, or null when the camera or its parameters are missing.
     */
    public static String getEffect(Camera camera) {
        return camera == null ? null : getEffect(getParameters(camera));
    }

    /**
     * @return Degrees correction.
     * */
    public static int getInternalPreviewCorrection(CameraSource source, Display display) {
        // Unlike the display correction, the front-camera result is not inverted: orientation 270
        // with display at 90 gives 0, and with display at 0 gives 270. A missing source or display
        // yields 0.
        if (source == null || display == null) {
            return 0;
        }
        int displayRotation = displayRotationToDegree(display.getRotation());
        if (source.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (source.orientation + displayRotation) % 360;
        } else {
            return (source.orientation - displayRotation + 360) % 360;
        }
    }

    /**
     * Any exception from getParameters is printed and turned into null, so callers handle an
     * unreadable camera the same way as a missing one.
     */
    private static Camera.Parameters getParameters(Camera camera) {
        Camera.Parameters parameters = null;
        if (camera == null) {
            return null;
        }
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parameters;
    }

    /**
     * Zoom as a fraction of the camera's maximum zoom index, or 0 when there is no camera.
     */
    public static float getZoom(Camera camera) {
        return camera == null ? 0 : getZoom(getParameters(camera));
    }

    /**
     * Throws whatever Camera.open throws, while rejected settings do not throw. The order below
     * matters: preview size must be set before setPictureProfile, which reads it to match the
     * aspect ratio.
     */
    public static Camera initCamera(Call.Parameters params, Display defaultDisplay) throws RuntimeException {
        CameraSource cameraSource = extractCameraSource(params);
        if (cameraSource == null) {
            return null;
        }
        // The caller owns the opened camera and is responsible for releasing it.
        Camera camera = Camera.open(cameraSource.id);
        // Set preview orientation
        setPreviewOrientation(camera, cameraSource, defaultDisplay);
        // Get camera default parameters
        Camera.Parameters cameraParams = getParameters(camera);
        // Init preview profile
        setPreviewProfile(cameraParams, params.videoProfile());
        // Init preview FPS
        setPreviewFps(cameraParams, params.videoFramerate());
        // Init picture size
        setPictureProfile(cameraParams);
        // Init auto-focus parameter
        setAutoFocusEnabled(cameraParams, params.cameraAutofocus());
        // Init flash parameter
        setFlashEnabled(cameraParams, params.cameraFlash());
        // Set video stabilization
        setStabilizationEnabled(cameraParams, params.cameraStabilization());
        // Set effect
        setEffect(cameraParams, params.cameraEffect());
        // set zoom
        setZoom(cameraParams, params.cameraZoom());
        try {
            // Apply camera settings
            camera.setParameters(cameraParams);
        } catch (RuntimeException e) {
            // The camera is still returned when the settings are rejected
        }
        return camera;
    }

    public static boolean isAutoFocusEnabled(Camera camera) {
        return camera != null && isAutoFocusEnabled(getParameters(camera));
    }

    /**
     * Available here means continuous video focus is listed, not merely any autofocus mode.
     */
    public static boolean isAutofocusAvailable(Camera camera) {
        return camera != null && isAutofocusAvailable(getParameters(camera));
    }

    public static boolean isEffectAvailable(Camera camera, String effect) {
        return camera != null && isEffectAvailable(getParameters(camera), effect);
    }

    /**
     * Flash counts as available only when torch mode is listed, since enabling the flash selects
     * torch.
     */
    public static boolean isFlashAvailable(Camera camera) {
        return camera != null && isFlashAvailable(getParameters(camera));
    }

    public static boolean isFlashEnabled(Camera camera) {
        return camera != null && isFlashEnabled(getParameters(camera));
    }

    public static boolean isFocusModeAvailable(Camera camera, String mode) {
        return camera != null && isFocusModeAvailable(getParameters(camera), mode);
    }

    public static boolean isStabilizationAvailable(Camera camera) {
        return camera != null && isStabilizationAvailable(getParameters(camera));
    }

    public static boolean isStabilizationEnabled(Camera camera) {
        return camera != null && isStabilizationEnabled(getParameters(camera));
    }

    public static boolean isZoomAvailable(Camera camera) {
        return camera != null && isZoomAvailable(getParameters(camera));
    }

    /**
     * Converts Surface rotation constants to degrees; any unknown value counts as 0.
     */
    private static int displayRotationToDegree(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Turns a null supported-modes list into an empty one, so contains() simply answers false.
     */
    private static List<String> nonNullList(List<String> list) {
        return list == null ? Collections.<String>emptyList() : list;
    }

    public static void setAutoFocusEnabled(Camera camera, boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setAutoFocusEnabled(parameters, enable);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEffect(Camera camera, String effect) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setEffect(parameters, effect);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFlashEnabled(Camera camera, boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setFlashEnabled(parameters, enable);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the one named mode only if it is supported; unlike setAutoFocusEnabled, there is no
     * fallback list.
     */
    public static void setFocusMode(Camera camera, String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setFocusMode(parameters, mode);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the preview size already set, since the picture size is matched to its aspect ratio.
     * When no supported size matches, the default video profile is used, with high as width and
     * low as height.
     */
    private static void setPictureProfile(Camera.Parameters parameters) {
        if (parameters == null) {
            return;
        }
        Camera.Size previewSize = parameters.getPreviewSize();
        log.d("setPictureProfile([%d,%d])", previewSize.width, previewSize.height);
        Camera.Size pictureSize = findBestPictureSize(previewSize, parameters.getSupportedPictureSizes());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        } else {
            Profile defaultProfile = Call.Parameters.DEFAULT_VIDEO_PROFILE;
            parameters.setPictureSize(defaultProfile.high, defaultProfile.low);
        }
        pictureSize = parameters.getPictureSize();
        log.d("setPictureProfile() -> %dx%d %f", pictureSize.width, pictureSize.height, (float) pictureSize.width / pictureSize.height);
    }

    /**
     * Leaves the current range as it is when no supported range fits, then reads back the range
     * the parameters actually hold for the log.
     */
    private static void setPreviewFps(Camera.Parameters parameters, int previewFps) {
        log.d("setPreviewFps(%d)", previewFps);
        if (parameters == null) {
            return;
        }
        int[] fpsRange = findBestPreviewFps(previewFps, parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        fpsRange = new int[2];
        parameters.getPreviewFpsRange(fpsRange);
        log.d("setPreviewFps() -> %d:%d", fpsRange[0], fpsRange[1]);
    }

    private static void setPreviewOrientation(Camera camera, CameraSource cameraSource, Display defaultDisplay) {
        if (camera == null) {
            return;
        }
        camera.setDisplayOrientation(getDisplayPreviewCorrection(cameraSource, defaultDisplay));
    }

    /**
     * The profile's high value is used as width and low as height. When nothing supported shares a
     * dimension, the default profile's dimensions are set without checking the supported list.
     */
    private static void setPreviewProfile(Camera.Parameters parameters, Profile previewProfile) {
        log.d("setPreviewProfile(%s: [%d,%d])", previewProfile.name(), previewProfile.high, previewProfile.low);
        if (parameters == null) {
            return;
        }
        Camera.Size previewSize = findBestPreviewSize(previewProfile.high, previewProfile.low, parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        } else {
            Profile defaultProfile = Call.Parameters.DEFAULT_VIDEO_PROFILE;
            parameters.setPreviewSize(defaultProfile.high, defaultProfile.low);
        }
        previewSize = parameters.getPreviewSize();
        log.d("setPreviewProfile() -> %dx%d", previewSize.width, previewSize.height);
    }

    public static void setStabilizationEnabled(Camera camera, boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setStabilizationEnabled(parameters, enable);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * zoom is a fraction of the maximum zoom index; the private overload converts it.
     */
    public static void setZoom(Camera camera, float zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setZoom(parameters, zoom);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getEffect(Camera.Parameters parameters) {
        return parameters != null ? parameters.getColorEffect() : null;
    }

    /**
     * Returns the zoom index divided by the maximum: index 15 of max 30 gives 0.5. A max of 0
     * returns 0 rather than a non-finite float.
     */
    private static float getZoom(Camera.Parameters parameters) {
        if (parameters == null) {
            return 0;
        }
        int max = parameters.getMaxZoom();
        float current = parameters.getZoom();
        return max == 0 ? 0 : current/max;
    }

    /**
     * The continuous modes, which enabling selects first, count as enabled.
     */
    private static boolean isAutoFocusEnabled(Camera.Parameters parameters) {
        return parameters != null && (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode())
                || Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(parameters.getFocusMode()));
    }

    private static boolean isAutofocusAvailable(Camera.Parameters parameters) {
        if (parameters == null) {
            return false;
        }
        return nonNullList(parameters.getSupportedFocusModes()).contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    private static boolean isEffectAvailable(Camera.Parameters parameters, String effect) {
        if (parameters == null) {
            return false;
        }
        return nonNullList(parameters.getSupportedColorEffects()).contains(effect);
    }

    private static boolean isFlashAvailable(Camera.Parameters parameters) {
        if (parameters == null) {
            return false;
        }
        return nonNullList(parameters.getSupportedFlashModes()).contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Only torch counts as enabled; other flash modes, such as on or auto, read as false.
     */
    private static boolean isFlashEnabled(Camera.Parameters parameters) {
        return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
    }

    private static boolean isFocusModeAvailable(Camera.Parameters parameters, String mode) {
        if (parameters == null) {
            return false;
        }
        return nonNullList(parameters.getSupportedFocusModes()).contains(mode);
    }

    /**
     * Video stabilization calls exist only from API level 15, so older devices report it as
     * unavailable without calling the method.
     */
    private static boolean isStabilizationAvailable(Camera.Parameters parameters) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && parameters != null && parameters.isVideoStabilizationSupported();
    }

    private static boolean isStabilizationEnabled(Camera.Parameters parameters) {
        return parameters != null && isStabilizationAvailable(parameters) && parameters.getVideoStabilization();
    }

    private static boolean isZoomAvailable(Camera.Parameters parameters) {
        return parameters != null && parameters.isZoomSupported();
    }

    /**
     * Picks the first supported mode from the ON or OFF preference list.
     */
    private static void setAutoFocusEnabled(Camera.Parameters parameters, boolean enable) {
        setFocusMode(parameters, enable ? FOCUS_MODE_ON : FOCUS_MODE_OFF);
    }

    /**
     * An effect that is not in the supported list is ignored without any log.
     */
    private static void setEffect(Camera.Parameters parameters, String effect) {
        if (isEffectAvailable(parameters, effect)) {
            parameters.setColorEffect(effect);
        }
    }

    /**
     * Does nothing on devices without torch mode, so disabling there leaves the flash mode as it
     * was.
     */
    private static void setFlashEnabled(Camera.Parameters parameters, boolean enable) {
        if (isFlashAvailable(parameters)) {
            parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Tries modes in array order and stops at the first supported one; if none is supported, the
     * current mode stays and only a log line records it.
     */
    private static void setFocusMode(Camera.Parameters parameters, String[] modes) {
        if (parameters == null) {
            return;
        }
        List<String> supportedFocusModes = nonNullList(parameters.getSupportedFocusModes());
        if (log.d()) {
            log.d("supported focus modes: " + Arrays.toString(supportedFocusModes.toArray()) + " " + parameters.getFocusMode());
            log.d("setFocusMode() -> " + Arrays.toString(modes));
        }
        for (String mode : modes) {
            if (supportedFocusModes.contains(mode)) {
                parameters.setFocusMode(mode);
                log.d("setFocusMode() <- " + mode);
                return;
            }
        }
        log.d("setFocusMode() <- failed");
    }

    private static void setFocusMode(Camera.Parameters parameters, String mode) {
        if (isFocusModeAvailable(parameters, mode)) {
            parameters.setFocusMode(mode);
            log.d("setFocusMode() -> " + mode);
        } else {
            log.d("setFocusMode() -> " + mode + " not available");
        }
    }

    /**
     * Uses the same API level and support checks as isStabilizationAvailable, so the request is
     * dropped where it is not supported.
     */
    private static void setStabilizationEnabled(Camera.Parameters parameters, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && parameters != null && parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(enable);
        }
    }

    /**
     * zoom is a fraction of getMaxZoom and is truncated to an index: 0.5 with max 30 gives 15, and
     * 0.55 gives 16 (16.5 truncated).
     */
    private static void setZoom(Camera.Parameters parameters, float zoom) {
        if (isZoomAvailable(parameters)) {
            parameters.setZoom((int) (parameters.getMaxZoom() * zoom));
        }
    }

    /**
     * Runs the same range search that initCamera uses and applies the result to the open camera.
     */
    public static void setPreviewFps(Camera camera, int fps) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = getParameters(camera);
        setPreviewFps(parameters, fps);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
