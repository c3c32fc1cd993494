/*
 * Runs the QR scanner activity under Robolectric with a shadow back camera, from the page call
 * through to the result MainActivity hands back to the page under request code 5. openScanner
 * starts the scanner from the page, rebuilds it from the intent MainActivity started, and fires
 * the preview surface callbacks so the camera opens. The tests then feed made-up preview frames,
 * wait out the timeout, or call the scanner directly. CameraManager.instance holds the open camera
 * and the preview callback state the tests read.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import qrcode.camera.CameraManager;

/** a_scanQRCode: the scanner opens the camera, decodes its frames and answers MainActivity (code 5). */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest extends AppTestBase {
    /**
     * The controller is kept so a test can pause the scanner later.
     */
    private ActivityController<MipcaCaptureActivity> scanner;
    private MipcaCaptureActivity capture;

    @Before
    public void openScanner() throws Exception {
        startApp();
        // Camera permission is granted before the scanner starts, so it does not have to ask.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A sensor orientation of 90 is what makes the preview display orientation 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the device plays the beep: a 100 ms sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        call("a_scanQRCode");
        idle(10);
        Intent intent;
        // Skips any other activities started on the way until it reaches the capture activity.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!MipcaCaptureActivity.class.getName().equals(intent.getComponent().getClassName()));
        scanner = Robolectric.buildActivity(MipcaCaptureActivity.class, intent).setup();
        capture = scanner.get();
        // the host's surface comes up
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface holder does not call its callbacks by itself, so they are called here
        // to open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private Camera camera() {
        return CameraManager.instance.camera;
    }

    /** A preview frame (NV21: luminance first) showing the text as a QR code, or a blank one. */
    private byte[] frame(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; for
        // example, a 640x480 preview gives 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the whole frame white.
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            // The code fits inside a 10-pixel margin. For example, a shorter edge of 480 gives a
            // side of 460, drawn from (10,10) to (469,469) within the luminance plane.
            int side = Math.min(size.width, size.height) - 20;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Dark modules are set to luminance 0; the chroma bytes stay at 255.
                        data[(y + 10) * size.width + x + 10] = 0;
                    }
                }
            }
        }
        return data;
    }

    private boolean hasPreviewCallback() {
        // A non-null handler means the scanner has asked for another preview frame.
        return CameraManager.instance.previewHolder.previewHandler != null;
    }

    @Test
    public void decodedCodeReachesThePage() throws Exception {
        // the sensor lies on its side: the preview is turned to the portrait screen
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        // A blank frame comes first, so the scanner has to keep asking until a frame holds a code.
        shadowOf(camera()).invokePreviewCallback(frame(null));
        // no code in that frame: the next one is asked for
        waitFor(this::hasPreviewCallback);
        shadowOf(camera()).invokePreviewCallback(frame("AA:BB:CC:DD:EE:FF"));
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("AA:BB:CC:DD:EE:FF", result.getStringExtra("result"));

        activity.onActivityResult(5, Activity.RESULT_OK, result);
        assertEquals("getQRCode('AA:BB:CC:DD:EE:FF')", lastJs());
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals("getQRCode()", lastJs());
    }

    @Test
    public void noCodeInEightSecondsAsksForTheMac() throws Exception {
        // After 8 s without a code the scanner finishes with result code 1, which MainActivity
        // turns into gotoInputMac().
        idle(8000);
        assertTrue(capture.isFinishing());
        assertEquals(1, shadowOf(capture).getResultCode());
        activity.onActivityResult(5, 1, null);
        assertEquals("gotoInputMac()", lastJs());
    }

    @Test
    public void blankTextIsAFailedScan() throws Exception {
        // handleDecode is called directly with empty text, which the scanner treats as a failed
        // scan: it shows a toast and cancels.
        capture.handleDecode(new Result("", null, null, BarcodeFormat.QR_CODE));
        assertEquals(capture.getString(R.string.scan_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    @Test
    public void torchButtonTogglesTheFlash() throws Exception {
        // Each click toggles the flash mode; the first sets it to off and the second back to
        // torch.
        capture.findViewById(R.id.vRightTextView).performClick();
        assertEquals("off", camera().getParameters().getFlashMode());
        capture.findViewById(R.id.vRightTextView).performClick();
        assertEquals("torch", camera().getParameters().getFlashMode());
    }

    @Test
    public void pauseReleasesTheCameraAndStopsDecoding() throws Exception {
        Camera camera = camera();
        // The decode thread is captured before the pause, because the pause clears captureHandler.
        Thread decoder = capture.captureHandler.decodeThread;
        // The torch is toggled first, so the pause must also release the torch camera state.
        capture.findViewById(R.id.vRightTextView).performClick();
        scanner.pause();
        assertNull(CameraManager.instance.camera);
        assertNull(CameraManager.instance.torchCamera);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(decoder.isAlive());
        assertNull(capture.captureHandler);
    }
}
