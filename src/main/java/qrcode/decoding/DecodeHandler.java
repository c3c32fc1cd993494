/*
 * Runs on the decode thread's looper. Each decode message carries a preview frame, which is
 * wrapped as a luminance source, binarized and read by ZXing with the hints built in DecodeThread.
 * The outcome goes to the activity's capture handler as success with the Result, or as failure. A
 * quit message stops the looper, which ends the thread's run.
 */
package qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soltavex.vcc.MipcaCaptureActivity;
import com.soltavex.vcc.R;

import java.util.Map;

/**
 * Decodes the frames sent to the decode thread and answers the capture handler.
 */
final class DecodeHandler extends Handler {
    private final MipcaCaptureActivity activity;
    /**
     * One reader serves every frame, and decodeWithState reuses the hints set once in the
     * constructor instead of setting them on each call.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(MipcaCaptureActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            Looper.myLooper().quit();
        }
    }

    /**
     * The frame's first width x height bytes are its luminance, as in the camera's NV21 frames.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The crop rectangle starts at 0,0 and spans the whole frame, and false leaves the
            // image unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Reset runs whether decoding succeeded or threw, so reader state from one frame does
            // not carry into the next.
            reader.reset();
        }
        // With no capture handler the outcome is dropped, and since new frames are requested only
        // on decode_failed, decoding stops there.
        Handler capture = activity.captureHandler;
        if (capture != null) {
            if (result != null) {
                Message.obtain(capture, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(capture, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
