/*
 * Receives a preview frame, reads its size from the camera's current parameters and forwards
 * width, height and bytes to the handler stored by CameraManager.requestPreviewFrame.
 */
package qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Passes one preview frame to the handler that asked for it.
 */
public final class PreviewHolder implements Camera.PreviewCallback {
    public final CameraManager manager;
    public Handler previewHandler;
    public int previewMessage;

    PreviewHolder(CameraManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // With per-frame callbacks the callback is removed here, so only one frame is delivered,
        // as the one-shot callback does by itself.
        if (!manager.useOneShotPreviewCallback) {
            camera.setPreviewCallback(null);
        }
        if (previewHandler != null) {
            previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
            // Clearing the handler drops any later frame until another request sets it again.
            previewHandler = null;
        }
    }
}
