/*
 * Shows a camera preview on a SurfaceView, decodes barcodes through a CaptureHandler and returns
 * the text to the caller. onResume opens the camera at once if the surface already exists,
 * otherwise surfaceCreated does; onPause stops the decode thread before releasing the shared
 * camera. A successful decode beeps, vibrates and finishes with RESULT_OK and a "result" extra,
 * while an empty decode finishes with no result set. A timer posted in onCreate finishes the
 * screen with result code 1 after eight seconds, and a text button toggles the torch through the
 * camera parameters. CameraManager.instance is a shared singleton used throughout.
 */
package com.soltavex.vcc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import qrcode.camera.AutoFocusHolder;
import qrcode.camera.CameraManager;
import qrcode.camera.FlashlightSwitch;
import qrcode.camera.PreviewHolder;
import qrcode.decoding.CaptureHandler;
import qrcode.decoding.InactivityTimer;

import com.mining.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;

public class MipcaCaptureActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    public final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    /**
     * Copied lazily from CameraManager.instance by initCamera or the torch button.
     */
    public CameraManager cameraManager = null;
    /**
     * True from surfaceCreated until surfaceDestroyed; it decides whether onResume opens the
     * camera itself or waits for the callback.
     */
    public boolean hasSurface;
    /**
     * Made by initCamera unless opening the driver threw; onPause stops its decode thread and sets
     * it back to null, so the next open builds a new one.
     */
    public CaptureHandler captureHandler;
    public ViewfinderView viewfinderView;
    public InactivityTimer inactivityTimer;
    public MediaPlayer mediaPlayer;
    /**
     * Reset to true on each resume and cleared when the ringer mode is not normal.
     */
    public boolean playBeep;

    public boolean vibrate;
    /**
     * Passed to a new CaptureHandler; onResume sets both these fields to null.
     */
    public Vector<BarcodeFormat> decodeFormats;
    public String characterSet;

    /**
     * Handles one decoded result: feedback first, then the result is set and the screen finishes
     * in every case.
     */
    public void handleDecode(Result res) {
        inactivityTimer.onActivity();

        if (playBeep && null != mediaPlayer) {
            mediaPlayer.start();
        }

        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }

        // Empty text shows a toast and finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        String text = res.getText();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(MipcaCaptureActivity.this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", text);
            resultIntent.putExtras(bundle);
            this.setResult(Activity.RESULT_OK, resultIntent);
        }

        MipcaCaptureActivity.this.finish();
    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    public final void initCamera(SurfaceHolder surfaceHolder) {
        // A missing CameraManager skips the open but still creates the handler below.
        if (cameraManager == null) {
            cameraManager = CameraManager.instance;
        }

        // An IOException or RuntimeException from openDriver returns before any CaptureHandler is
        // made, so no decoding starts for this resume.
        if (cameraManager != null) {
            try {
                cameraManager.openDriver(surfaceHolder);
            } catch (IOException ioe) {
                return;
            } catch (RuntimeException e) {
                return;
            }
        }

        // An existing handler is kept; a new one appears only after onPause has nulled the field.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        Application application = getApplication();
        // The shared CameraManager is created once per process from the Application.
        if (CameraManager.instance == null) {
            CameraManager.instance = new CameraManager(application);
        }

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        // #2f000000 is black at alpha 47 of 255, about 18 percent.
        viewfinderView.setBackgroundColor(Color.parseColor("#2f000000"));

        ImageView vLeftImage = (ImageView) findViewById(R.id.vLeftImage);
        View vRightTextView = findViewById(R.id.vRightTextView);

        vLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MipcaCaptureActivity.this.finish();
            }
        });

        // Takes the camera from CameraManager.instance when torchCamera is unset, restarts the
        // preview and flips the flash between "off" and "torch"; any other current mode, null
        // included, becomes "off".
        vRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MipcaCaptureActivity.this.cameraManager == null) {
                    MipcaCaptureActivity.this.cameraManager = CameraManager.instance;
                }
                CameraManager manager = MipcaCaptureActivity.this.cameraManager;
                if (manager != null) {
                    if (manager.torchCamera == null) {
                        manager.torchCamera = CameraManager.instance.camera;
                    }
                    Camera torchCamera = manager.torchCamera;
                    if (torchCamera != null) {
                        torchCamera.startPreview();
                        // toggle the torch
                        Camera.Parameters parameters = manager.torchCamera.getParameters();
                        if ("off".equals(parameters.getFlashMode())) {
                            parameters.setFlashMode("torch");
                        } else {
                            parameters.setFlashMode("off");
                        }
                        manager.torchCamera.setParameters(parameters);
                    }
                }
            }
        });

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        // Without the camera grant on M and later, permission is requested with code 11 while the
        // rest of setup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 11);
            }
        }

        /**
         * 8秒钟后如果还没有扫描成功则自动退出
         */
        Handler handle = new Handler();
        // After 8 * 1000 = 8000 ms the posted runnable sets result code 1 and finishes the
        // activity.
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(1);
                finish();
            }
        }, 8 * 1000);
    }

    @Override
    public void onDestroy() {
        InactivityTimer timer = this.inactivityTimer;
        // Cancels the pending inactivity task, shuts down its executor and releases the beep
        // player.
        ScheduledFuture future = timer.inactivityFuture;
        if (future != null) {
            future.cancel(true);
            timer.inactivityFuture = null;
        }
        timer.executor.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // With an active handler, it is marked DONE, the preview stops and its callback targets
        // are cleared, then the decode thread gets a quit message and is joined, so no decode runs
        // on the camera released below.
        if (captureHandler != null) {
            captureHandler.state = CaptureHandler.State.DONE;
            CameraManager manager = CameraManager.instance;
            Camera camera = manager.camera;
            if (camera != null && manager.previewing) {
                // The preview callback is cleared only when one-shot callbacks are not in use.
                if (!manager.useOneShotPreviewCallback) {
                    camera.setPreviewCallback(null);
                }
                manager.camera.stopPreview();
                PreviewHolder previewHolder = manager.previewHolder;
                previewHolder.previewHandler = null;
                previewHolder.previewMessage = 0;
                AutoFocusHolder autoFocusHolder = manager.autoFocusHolder;
                autoFocusHolder.autoFocusHandler = null;
                autoFocusHolder.autoFocusMessage = 0;
                manager.previewing = false;
            }
            // An interrupt during the join is ignored and teardown goes on.
            Message.obtain(captureHandler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                captureHandler.decodeThread.join();
            } catch (InterruptedException e) {
            }
            // Pending success and failure messages are removed so none reach the dropped handler.
            captureHandler.removeMessages(R.id.decode_succeeded);
            captureHandler.removeMessages(R.id.decode_failed);
            captureHandler = null;
        }

        // The camera is released even when no handler existed; the torch is switched off and both
        // references nulled, so the torch button then finds no camera and does nothing.
        CameraManager driver = CameraManager.instance;
        if (driver.camera != null) {
            FlashlightSwitch.setEnabled(false);
            driver.camera.release();
            driver.camera = null;
            driver.torchCamera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // These run after the camera may already have been opened above.
        decodeFormats = null;
        characterSet = null;
        // Silent and vibrate ringer modes switch the beep off.
        playBeep = true;

        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is created once and kept until onDestroy, so later resumes reuse it.
        initBeepSound();
        vibrate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera itself is released in onPause.
        hasSurface = false;
        if (this.cameraManager != null) {
            Camera camera = this.cameraManager.camera;
            if (camera != null) {
                camera.stopPreview();
            }
        }
    }

    /**
     * Prepares the beep sound played after a successful scan
     */
    private void initBeepSound() {
        // The beep plays on the music stream at volume 0.10, and the volume keys are pointed at
        // that stream while this screen is shown.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

			/* 播放声音，加载声音文件并设置播放位置 */
            AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength());
                // The descriptor is closed once the data source is set.
                fileDescriptor.close();
                mediaPlayer.setVolume(0.10f, 0.10f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A failed load releases the player and leaves mediaPlayer null, and handleDecode
                // checks for null before playing.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
