package net.midanex.sdk.util;

import android.util.Log;

import java.util.Locale;

/**
 * Writes to the Android log under a tag. Messages with arguments are String.format patterns;
 * without arguments the message is written as it is.
 */
public final class Logger {

    /**
     * Tags of the SDK's own parts
     */
    public enum Internal {
        CALL,
        CAMERA,
        SCREENSHARE_PRODUCER,
        VIDEO_PRODUCER
    }

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public static Logger get(Internal internal) {
        return get(internal.name());
    }

    /**
     * True if debug messages of this tag are logged
     */
    public boolean d() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public void d(String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public void e(String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    public void e(Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public void i(String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public void trace(String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public void w(String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
