/*
 * Started in a new task with the permissions and an optional result receiver in its intent extras.
 * It asks the system only on first creation, then sends the outcome to the receiver as code 1 or
 * 0, posts it on the Rtcc bus and finishes.
 */
package com.lanmezo.universal.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import net.midanex.sdk.Rtcc;

/**
 * Asks the user for permissions, then tells the receiver and posts a PermissionsEvent.
 */
public class PermissionsActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_RECEIVER = "receiver";

    /** Hears whether all the permissions were granted. */
    public abstract static class PermissionsResultReceiver extends ResultReceiver {

        public PermissionsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected final void onReceiveResult(int granted, Bundle data) {
            // Code 1 means all permissions were granted; any other code is reported as denied.
            if (granted == 1) onPermissionsGranted();
            else onPermissionsDenied(true);
        }

        protected abstract void onPermissionsGranted();

        protected abstract void onPermissionsDenied(boolean denied);
    }

    public static void start(Context context, PermissionsResultReceiver receiver, String... permissions) {
        context.startActivity(new Intent(context, PermissionsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_RECEIVER, receiver));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has saved state and does not ask again, so the user is not prompted
        // twice for one start.
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An empty result array, which the system gives when the request is interrupted, counts as
        // not granted; otherwise every entry must be PERMISSION_GRANTED.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        final ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) receiver.send(granted ? 1 : 0, null);
        Rtcc.instance().bus().post(new PermissionsEvent(permissions, granted));
        finish();
    }
}
