/*
 * Stand-in for the QR scanner library's activity, which no registry serves here. The camera is a
 * device this host lacks: the frame comes from the image file that the run names with
 * -Dqr.image=<file>, and the served zxing library decodes it. It answers as the scanner does: the
 * text under "com.blikoon.qrcodescanner.got_qr_scan_relult" with RESULT_OK; a frame that can't be
 * decoded, RESULT_CANCELED with "com.blikoon.qrcodescanner.error_decoding_image"; no frame, a plain
 * RESULT_CANCELED, as when the user backs out.
 */
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String frame = System.getProperty("qr.image", "");
        if (frame.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent answer = new Intent();
            try {
                answer.putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", decode(BitmapFactory.decodeFile(frame)));
                setResult(RESULT_OK, answer);
            } catch (ReaderException | RuntimeException e) {
                answer.putExtra("com.blikoon.qrcodescanner.error_decoding_image", "error decoding image");
                setResult(RESULT_CANCELED, answer);
            }
        }
        finish();
    }

    private static String decode(Bitmap image) throws ReaderException {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
