/*
 * Stand-in for the QR scanner library's activity, which no registry serves here. The camera is a
 * device this host lacks; the activity answers as the scanner does when nothing was scanned.
 */
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.os.Bundle;

public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
