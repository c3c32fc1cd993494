package qrcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera on the scanner's surface and hands preview frames and focus results to the
 * handlers that ask for them.
 */
public final class CameraManager {
    public static CameraManager instance;

    public final boolean useOneShotPreviewCallback;
    public final PreviewHolder previewHolder;
    public final AutoFocusHolder autoFocusHolder;
    public Camera camera;
    public Camera torchCamera;
    public boolean previewing;

    public CameraManager(Context context) {
        // One-shot callbacks exist from API 4 on; older cameras get a callback per frame.
        this.useOneShotPreviewCallback = Build.VERSION.SDK_INT > 3;
        this.previewHolder = new PreviewHolder(this);
        this.autoFocusHolder = new AutoFocusHolder();
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            // Camera.open() took the first back camera: turn its preview by the sensor's angle to
            // the scanner's portrait screen.
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            camera.setDisplayOrientation(info.orientation);
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the frame's width and
     * height as arg1 and arg2 and its bytes as obj.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHolder.previewHandler = handler;
            previewHolder.previewMessage = what;
            if (useOneShotPreviewCallback) {
                camera.setOneShotPreviewCallback(previewHolder);
            } else {
                camera.setPreviewCallback(previewHolder);
            }
        }
    }

    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHolder.autoFocusHandler = handler;
            autoFocusHolder.autoFocusMessage = what;
            camera.autoFocus(autoFocusHolder);
        }
    }
}
