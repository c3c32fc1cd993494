/*
 * Keeps the running Application in the static instance and, on creation, makes the error holder
 * and installs one shared CrashHandler as the process-wide uncaught-exception handler. The handler
 * that was previously installed and the application context are stored on that CrashHandler. Other
 * classes read instance, configStore and dataPath once onCreate has run.
 */
package com.soltavex.vcc;

import android.app.Application;

import app.update.ConfigStore;
import app.update.CrashHandler;
import app.update.ErrorInfo;

/**
 * Publishes the running application through instance; MainActivity.initSdk reads App.instance and
 * stores the loaded ConfigStore in configStore.
 */
public class App extends Application {
    public static App instance = null;
    public ConfigStore configStore = null;
    public ErrorInfo errorInfo = null;
    public static boolean serviceBound = false;
    public static String dataPath = "";
    public CrashHandler crashHandler;
    public static long lastExitPressTime = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        errorInfo = new ErrorInfo();
        // An existing CrashHandler.instance is reused, so a second onCreate in the same process
        // keeps the same handler object.
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler();
        }
        crashHandler = CrashHandler.instance;
        crashHandler.context = getApplicationContext();
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
