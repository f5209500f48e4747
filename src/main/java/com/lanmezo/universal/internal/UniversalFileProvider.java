package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

/**
 * Shares the SDK's pictures with other apps; the app declares it under the authority
 * "<package>.universal.fileprovider".
 */
public class UniversalFileProvider extends FileProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".universal.fileprovider";
    }

    /** Lets every app that can answer the intent read and write the uri. */
    public static void grantReadWritePermission(Context context, Intent intent, Uri uri) {
        final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
    }
}
