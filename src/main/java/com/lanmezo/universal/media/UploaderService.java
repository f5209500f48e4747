package com.lanmezo.universal.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Uploads the media waiting in the upload folder, in the background.
 */
public class UploaderService extends Service {

    static void start(Context context) {
        context.startService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
