/*
 * Builds ZXing hints from the requested formats and character set, then runs a looper with a
 * DecodeHandler on its own thread. Other threads get that handler through getHandler, which blocks
 * on a one-count latch until run has created it, so start must have been called or getHandler
 * waits indefinitely.
 */
package qrcode.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.soltavex.vcc.MipcaCaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, so that the main thread never waits for ZXing.
 */
public final class DecodeThread extends Thread {
    private final MipcaCaptureActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * Counted down once in run after the handler is assigned, which also makes that assignment
     * visible to threads returning from await.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(MipcaCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        // With no formats given, the scanner reads QR codes.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    public Handler getHandler() {
        try {
            // If the wait is interrupted, the field is returned as it stands and may still be
            // null.
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue with what there is
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerReady.countDown();
        Looper.loop();
    }
}
