package net.midanex.sdk.util;

import android.util.Log;

import com.lanmezo.universal.Universal;

import java.util.Locale;

/**
 * Writes to the Android log under a tag. Messages with arguments are String.format patterns;
 * without arguments the message is written as it is. A message is written when its level is at
 * least the one Universal.settings().loggerVerbosity() names (an android.util.Log level); while
 * that is unset, every message is.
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
     * True if debug messages of this tag are logged: as the verbosity says, or while it is unset
     * as the Android log's level of the tag says
     */
    public boolean d() {
        Integer verbosity = verbosity();
        return verbosity != null ? Log.DEBUG >= verbosity : Log.isLoggable(tag, Log.DEBUG);
    }

    public void d(String message, Object... args) {
        if (logs(Log.DEBUG)) Log.d(tag, format(message, args));
    }

    public void e(String message, Object... args) {
        if (logs(Log.ERROR)) Log.e(tag, format(message, args));
    }

    public void e(Throwable throwable) {
        if (logs(Log.ERROR)) Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public void i(String message, Object... args) {
        if (logs(Log.INFO)) Log.i(tag, format(message, args));
    }

    public void trace(String message, Object... args) {
        if (logs(Log.VERBOSE)) Log.v(tag, format(message, args));
    }

    public void w(String message, Object... args) {
        if (logs(Log.WARN)) Log.w(tag, format(message, args));
    }

    /**
     * The lowest level logged, as the SDK's settings name it; null while unset or before
     * Universal.init
     */
    private static Integer verbosity() {
        return Universal.instance() != null ? Universal.settings().loggerVerbosity().get() : null;
    }

    private static boolean logs(int level) {
        Integer verbosity = verbosity();
        return verbosity == null || level >= verbosity;
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
