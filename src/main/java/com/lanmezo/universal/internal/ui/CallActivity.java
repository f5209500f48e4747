package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The in-call screen.
 */
public class CallActivity extends AppCompatActivity {

    public static Intent intent(Context context) {
        return new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
