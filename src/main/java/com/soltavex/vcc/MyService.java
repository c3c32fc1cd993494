/*
 * Bound service whose creation starts a thread that initialises and starts TaskRunner's native
 * library from the loaded ConfigStore's phone and miniAC JSON, stopping the service if that does
 * not succeed. Its binder carries no methods, and MainActivity.onDestroy unbinds it when
 * serverThread exists.
 */
package com.soltavex.vcc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.update.ConfigStore;
import app.update.TaskRunner;

public class MyService extends Service {
    public LocalBinder binder = new LocalBinder();
    /**
     * Static so MainActivity.onDestroy can tell whether the service ever ran; each onCreate
     * replaces it.
     */
    public static Thread serverThread;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("LUCY_DEBUG", "Service is Binded");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("LUCY_DEBUG", "Service is Created.");
        serverThread = new Thread(new InitRunnable());
        serverThread.start();
        Log.v("LUCY_DEBUG", "Service Vnet_free Thread is started.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("LUCY_DEBUG", "Service is Destroyed");
        Log.v("LUCY_DEBUG", "*******************************************");
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("LUCY_DEBUG", "Service is rebinded");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("LUCY_DEBUG", "Service is Unbinded");
        Log.v("LUCY_DEBUG", "*******************************************");
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Carries no methods; onBind returns this same instance to every client.
     */
    public class LocalBinder extends Binder {

    }

    public class InitRunnable implements Runnable {

        @Override
        public void run() {
            // Depends on initSdk having set App.instance.configStore before the service started;
            // getPhoneJson is called on it without a null check.
            ConfigStore configStore = App.instance.configStore;
            int returnValue = 0;
            String phoneJson = configStore.getPhoneJson();

            Log.v("LUCY_DEBUG", "[VNET_InitAndStart] phoneInfo: " + phoneJson);

            // Start runs only when the native library exists, the phone JSON is non-empty and
            // InitEx returns 1; started is set before Start is called.
            if (TaskRunner.nativeLib != null && !TextUtils.isEmpty(phoneJson)) {
                Log.v("LUCY_DEBUG", "[VNET_InitAndStart] phoneInfo: " + phoneJson +
                        ", miniAC: " + TaskRunner.instance.configStore.getMiniAcJson());
                if (TaskRunner.nativeLib.InitEx(phoneJson,
                        TaskRunner.instance.configStore.getMiniAcJson()) == 1) {
                    Log.v("LUCY_DEBUG", "InitEx() ok, to run Start()");
                    TaskRunner.nativeLib.started = true;
                    returnValue = TaskRunner.nativeLib.Start();
                }
            }

            // returnValue stays 0 when any step is skipped, and a Start that returns 0 also stops
            // the service.
            if (returnValue == 0) {
                Log.v("LUCY_DEBUG", "VNET_InitAndStart is failed, stopSelf.");
                Log.v("LUCY_DEBUG", "*******************************************");
                stopSelf();
            }
        }

    }
}
