package com.lanmezo.universal.internal.ui;

import android.content.Context;

/**
 * The overlay of a call shown over other apps; one per process, made at init.
 */
public final class CallOverlay {

    private static CallOverlay instance;

    private CallOverlay() {
    }

    public static synchronized CallOverlay instance(Context context) {
        if (instance == null) instance = new CallOverlay();
        return instance;
    }
}
