package qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.soltavex.vcc.MipcaCaptureActivity;
import com.soltavex.vcc.R;

import java.util.Vector;

import qrcode.camera.CameraManager;

/**
 * Runs the scan on the main thread: asks the camera for frames, hands them to the decode thread
 * and passes a decoded code to the activity.
 */
public final class CaptureHandler extends Handler {
    public enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    public final MipcaCaptureActivity activity;
    public final DecodeThread decodeThread;
    public State state;

    public CaptureHandler(MipcaCaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager.instance.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Focus again for as long as frames are being decoded.
            if (state == State.PREVIEW) {
                CameraManager.instance.requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            // No code in that frame: decode the next one.
            state = State.PREVIEW;
            CameraManager.instance.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.instance.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.instance.requestAutoFocus(this, R.id.auto_focus);
        }
    }
}
