package com.lanmezo.universal.util;

/**
 * View helpers of the SDK's own views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * A name for the logs telling instances apart, as class@hash.
     */
    public static String whoami(Object object) {
        return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
