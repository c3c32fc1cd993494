/*
 * Turns the torch on or off by rewriting the flash mode in the parameters of the camera held by
 * the shared CameraManager, and does nothing when no manager or open camera exists.
 */
package qrcode.camera;

import android.hardware.Camera;

/**
 * Switches the torch of the camera the scanner opened.
 */
public final class FlashlightSwitch {
    public static void setEnabled(boolean enabled) {
        CameraManager manager = CameraManager.instance;
        Camera camera = manager == null ? null : manager.camera;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(enabled ? "torch" : "off");
            camera.setParameters(parameters);
        }
    }
}
