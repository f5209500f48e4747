package com.lanmezo.universal.util;

public final class Preconditions {

    /** Throws NullPointerException with the message when the value is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    private Preconditions() {}
}
