package com.lanmezo.universal.util;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * The system bars of a call screen: how much of its bottom they cover.
 */
public class SystemUiHelper {

    private final View root;

    public SystemUiHelper(View root) {
        this.root = root;
    }

    public int bottomInset() {
        WindowInsets insets = root.getRootWindowInsets();
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return insets.getInsets(WindowInsets.Type.systemBars()).bottom;
    }
}
