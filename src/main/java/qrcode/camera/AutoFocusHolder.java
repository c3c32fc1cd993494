package qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Tells the handler that asked for focus, after a pause, so that it can focus again.
 */
public final class AutoFocusHolder implements Camera.AutoFocusCallback {
    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    public Handler autoFocusHandler;
    public int autoFocusMessage;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTOFOCUS_INTERVAL_MS);
            autoFocusHandler = null;
        }
    }
}
