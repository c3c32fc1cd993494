/*
 * Hosts the app's main screen, which runs only as the root of its task, and routes system
 * callbacks to a MainController that drives a WebView page. onCreate drops repeat launches, asks
 * for storage permission on M and later, and calls initSdk either directly or from the permission
 * result with code 14. initSdk loads the shared ConfigStore once, builds the controller, hooks the
 * content view's layout listener, starts the service and publishes the controller in
 * activeController. onActivityResult and onRequestPermissionsResult dispatch on request codes to
 * page scripts through WebViewHost.evaluateJs, to the WifiAdmin singleton or to ApkInstaller.
 * onDestroy tears down the controller and, when its state is enabled, exits the process.
 */
package com.soltavex.vcc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.update.ActivityLayout;
import app.update.ApkInstaller;
import app.update.ConfigStore;
import app.update.KeyboardLayoutListener;
import app.update.MainController;
import app.update.TaskRunner;
import app.update.WebViewHost;
import app.update.WifiAdmin;
import app.update.WifiStateReceiver;

import java.io.File;

public class MainActivity extends Activity {
    /**
     * Null until initSdk succeeds, so the lifecycle callbacks below test it before use.
     */
    public MainController controller;

    /**
     * Set only at the end of a successful initSdk; onRequestPermissionsResult takes its handler
     * for ApkInstaller.getInstance without a null check.
     */
    public static MainController activeController;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Calls this activity's own onResume directly, which also resumes the WebView, before the
        // result is dispatched.
        onResume();
        Log.v("LUCY_DEBUG", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        MainController mainController = this.controller;
        if (mainController != null) {
            Log.v("LUCY_DEBUG", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

            // Request 4 passes through every branch with no action, and request 3 is handled in
            // the outermost else-if further down.
            if (requestCode != 3) {
                if (requestCode != 4) {
                    if (requestCode == 6) {
                        if (mainController.state.valueCallback != null) {
                            // A cancelled pick or a missing intent delivers null, and the callback
                            // is cleared afterwards so it is answered at most once.
                            Uri data = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                            mainController.state.valueCallback.onReceiveValue(data);
                            mainController.state.valueCallback = null;
                        }
                    } else if (requestCode == 2) {
                        if (resultCode == RESULT_OK) {
                            // Request 2 reports "1" to the page's chkLoginPass on RESULT_OK and
                            // "0" on RESULT_CANCELED; any other result code sends nothing.
                            WebViewHost.evaluateJs("chkLoginPass", "1");
                        } else if (resultCode == RESULT_CANCELED) {
                            WebViewHost.evaluateJs("chkLoginPass", "0");
                        }
                    } else if (requestCode == 5) {
                        if (resultCode == RESULT_OK) {
                            // The "result" extra key and result code 1 are the ones
                            // MipcaCaptureActivity sets on a successful scan and on its timeout;
                            // here a cancel sends an empty string to getQRCode and code 1 calls
                            // gotoInputMac.
                            WebViewHost.evaluateJs("getQRCode", intent.getExtras().getString("result"));
                        } else if (resultCode == RESULT_CANCELED) {
                            WebViewHost.evaluateJs("getQRCode", "");
                        } else if (resultCode == 1) {
                            WebViewHost.evaluateJs("gotoInputMac", "");
                        }
                    } else if (requestCode != 7 && requestCode != 13) {
                        if (resultCode == RESULT_OK && requestCode == 8) {
                            // Request 8 with RESULT_OK installs the file at
                            // MainController.pendingFilePath, and request 103 with RESULT_OK
                            // retries the download whose URL, file name and callback are held on
                            // the installer.
                            ApkInstaller.installApk(mainController.context, new File(MainController.pendingFilePath));
                        } else if (resultCode == RESULT_OK && requestCode == 103) {
                            ApkInstaller installer = mainController.apkInstaller;
                            installer.requestDownload(installer.pendingUrl, installer.pendingFileName, installer.pendingCallback);
                        } else if (requestCode == 12) {
                            WifiAdmin wifiAdmin;
                            // The WifiAdmin singleton is read under its class lock and used
                            // without a null check, so it must exist when a request 12 result
                            // arrives.
                            synchronized (WifiAdmin.class) {
                                wifiAdmin = WifiAdmin.instance;
                            }
                            Log.v("LUCY_DEBUG", "after_open_location_service: m_iWifiAction=" + wifiAdmin.wifiAction
                                    + ", resultCode=" + resultCode);
                            // If location is still off after returning from settings, the pending
                            // action is dropped.
                            if (wifiAdmin.isLocationEnabled()) {
                                // wifiAction holds the action still pending: 1 opens Wi-Fi, 2
                                // scans, 3 asks the page to check its connection mode.
                                int action = wifiAdmin.wifiAction;
                                if (action == 1) {
                                    wifiAdmin.openWifiNow();
                                } else if (action == 2) {
                                    wifiAdmin.lastActionTime = wifiAdmin.nodes.nowSeconds();
                                    wifiAdmin.startScan();
                                } else if (action == 3) {
                                    WebViewHost.evaluateJs("", "if (typeof(check_conn_mode) != 'undefined') {check_conn_mode();}");
                                }
                            }
                        }
                    } else {
                        WebViewHost.evaluateJs("", "if (typeof(_re_connect_wifi) != 'undefined') _re_connect_wifi()");
                    }
                }
            } else if (resultCode == RESULT_OK) {
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(intent.getData(), "image/*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 25);
                cropIntent.putExtra("aspectY", 16);
                cropIntent.putExtra("outputX", 300);
                cropIntent.putExtra("outputY", 192);
                cropIntent.putExtra("return-data", true);
                mainController.activity.startActivityForResult(cropIntent, 4);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // A launch that only brought an existing task forward, or that is not the task root,
        // finishes at once without initialising anything.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 || !isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_main);

            Log.d("LUCY_DEBUG", "MainActivity.onCreate() before x_init();");

            boolean do_init = false;
            // Below M the storage permission is granted at install, so initSdk runs now; on M and
            // later a missing grant defers initSdk to onRequestPermissionsResult with code 14,
            // which calls it whatever the grant result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 14);
                } else {
                    Log.v("LUCY_DEBUG", "check_write_external_storage_permissions: PERMISSION_GRANTED");
                    do_init = true;
                }
                if (do_init) {
                    initSdk();
                }
            } else {
                initSdk();
            }

            Log.d("LUCY_DEBUG", "MainActivity.onCreate() after x_init();");
        }
    }

    @Override
    public void onDestroy() {
        Log.v("LUCY_DEBUG", "MainActivity.onDestroy() ...");

        // The Wi-Fi receiver is unregistered and the web view destroyed for any initialised
        // controller; the rest of teardown depends on state.enabled.
        MainController mainController = this.controller;
        if (mainController != null) {
            mainController.activity.unregisterReceiver(mainController.wifiReceiver);
            mainController.webViewHost.destroy();
        }

        super.onDestroy();

        // When the controller is enabled, teardown continues and ends in System.exit(0), so the
        // process ends with this activity.
        if (this.controller != null && this.controller.state.enabled) {
            // bind_service ends up true exactly when serverThread was ever created, alive or not,
            // and that is what decides whether serviceConnection is unbound.
            boolean bind_service = MyService.serverThread == null ? false : true;
            if (bind_service) {
                if (!MyService.serverThread.isAlive()) {
                    Log.v("LUCY_DEBUG", "serverThread non-null but !isAlive()");
                    Log.v("LUCY_DEBUG", "*******************************************");
                } else {
                    Log.v("LUCY_DEBUG", "Server is alive");
                }

                bind_service = true;
            }
            if (bind_service) {
                this.controller.activity.unbindService(this.controller.serviceConnection);
            }

            TaskRunner taskRunner = this.controller.taskRunner;
            // Only the first two task slots are visited; a RUNNING task is cancelled with
            // interruption, and every non-null slot is cleared before the array itself is dropped.
            if (taskRunner.tasks != null) {
        		/* 销毁异步任务 */
                for (int i = 0; i < 2; i++) {
                    if (taskRunner.tasks[i] != null) {
                        if (taskRunner.tasks[i].getStatus() == AsyncTask.Status.RUNNING) {
                            taskRunner.tasks[i].cancel(true);
                        }
                        taskRunner.tasks[i] = null;
                    }
                }
                taskRunner.tasks = null;
            }

            // Stops the shared native library and clears its static reference before the process
            // exits.
            if (TaskRunner.nativeLib != null) {
                TaskRunner.nativeLib.Stop();
                TaskRunner.nativeLib = null;
            }
            taskRunner.ui.hideDialog();

            this.controller.webViewHost.destroy();
            this.controller.taskRunner = null;
            this.controller.webViewHost = null;
            this.controller.state = null;
            this.controller.handler = null;

            System.exit(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainController mainController = this.controller;
        if (mainController != null) {
            WebViewHost webViewHost = mainController.webViewHost;

			/* 调用WebView的onPause()的方法 */
            if (webViewHost != null) {
                WebView webView = webViewHost.webView;
                if (webView != null) {
                    webView.onPause();

                    // When the activity is finishing, the page is blanked and the content view
                    // replaced by an empty FrameLayout, which takes the WebView out of the view
                    // tree.
                    if (webViewHost.activity.isFinishing()) {
                        webViewHost.webView.loadUrl("about:blank");
                        webViewHost.activity.setContentView(new FrameLayout(webViewHost.context));
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("LUCY_DEBUG", "onRequestPermissionsResult: requestCode=" + requestCode);

        // Request 9 with a grant runs the same pending-action dispatch as request 12 in
        // onActivityResult when location is on; otherwise it opens location settings under request
        // 12, whose result resumes the action. A denial does nothing.
        if (requestCode == 9) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WifiAdmin wifiAdmin;
                synchronized (WifiAdmin.class) {
                    wifiAdmin = WifiAdmin.instance;
                }
                if (wifiAdmin.isLocationEnabled()) {
                    Log.v("LUCY_DEBUG", "after_request_runtime_permission: m_iWifiAction=" + wifiAdmin.wifiAction);
                    if (wifiAdmin.wifiAction == 1) {
                        wifiAdmin.openWifiNow();
                    } else if (wifiAdmin.wifiAction == 2) {
                        wifiAdmin.lastActionTime = wifiAdmin.nodes.nowSeconds();
                        wifiAdmin.startScan();
                    } else if (wifiAdmin.wifiAction == 3) {
                        WebViewHost.evaluateJs("", "if (typeof(check_conn_mode) != 'undefined') {check_conn_mode();}");
                    }
                } else {
                    Log.v("LUCY_DEBUG", "after_request_runtime_permission: to run openLocationService() ...");
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    wifiAdmin.activity.startActivityForResult(intent, 12);
                }
            }
            return;
        }

        // Request 11 needs no handling here.
        if (requestCode == 11) {
            return;
        }

        // Storage permission result from onCreate: initSdk runs in either case.
        if (requestCode == 14) {
            initSdk();
            return;
        }

        // Any other code is matched against the installer's first permissionCount entries, and a
        // denied match calls shouldShowRequestPermissionRationale for that permission.
        ApkInstaller installer = ApkInstaller.getInstance(this, activeController.handler);
        int permissionCount = installer.permissionCount;

        for (int index = 0; index < permissionCount; index++) {
            ApkInstaller.PermissionRequest request = installer.permissions[index];

            if (requestCode == request.requestCode) {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission was denied
                    ActivityCompat.shouldShowRequestPermissionRationale(installer.activity, request.permission);
                }
            }
        }

        // With installState 5 the pending download restarts once storage permissions are held and,
        // on O and later, ensureInstallPermission also returns true.
        if (installer.installState == 5) {
            if (installer.checkStoragePermissions() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                            installer.ensureInstallPermission())) {
                installer.requestDownload(installer.pendingUrl, installer.pendingFileName, installer.pendingCallback);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainController mainController = this.controller;
        if (mainController != null) {
            WebViewHost webViewHost = mainController.webViewHost;
            if (webViewHost != null) {
                WebView webView = webViewHost.webView;
                if (webView != null) {
                    webView.onResume();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Landscape goes fullscreen, portrait leaves it, and any other value keeps the current flags.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Returns nothing; success builds and publishes the controller, while failure shows an error
     * toast when one is recorded and finishes the activity.
     */
    public final void initSdk() {
        boolean init_ret = false;
        App app = App.instance;

        // A configStore left by an earlier call counts as success without reloading.
        if (app.configStore == null) {
            Log.v("LUCY_DEBUG", "cfg init start ...");
            // dataPath becomes the app's private files directory, which is where ConfigStore is
            // created.
            App.dataPath = getFilesDir().toString();
            Context context = getApplicationContext();
            ConfigStore configStore;
            synchronized (ConfigStore.class) {
                if (ConfigStore.instance == null) {
                    ConfigStore.instance = new ConfigStore(App.dataPath, context);
                }
                configStore = ConfigStore.instance;
            }
            app.configStore = configStore;

            // A store whose config field is null counts as a failed load.
            if (app.configStore == null || app.configStore.config == null) {
                init_ret = false;
            } else {
                init_ret = true;
            }
        } else {
            init_ret = true;
        }

        // The toast needs both a failed load and a nonzero errorInfo.code; a failure with code 0
        // finishes silently.
        if (!init_ret && app.errorInfo.code != 0) {
            Toast.makeText(this, app.errorInfo.describe() + getString(R.string.system_init_err),
                    Toast.LENGTH_LONG).show();
        }

        if (init_ret) {
            Log.v("LUCY_DEBUG", "x_cfg_init() ok！");

            // The unavailable message is first set from the current network state; the receiver
            // made next is the one onDestroy unregisters.
            this.controller = new MainController(this);
            this.controller.updateUnavailableText(this.controller.isNetworkAvailable());
            this.controller.wifiReceiver = new WifiStateReceiver(this.controller.activity);

            // watch layout changes of the activity's content view
            Activity activity = this.controller.activity;
            // ActivityLayout is a process-wide singleton bound to the activity that first created
            // it; its view is the first child of the content frame filled by setContentView.
            if (ActivityLayout.instance == null) {
                ActivityLayout.instance = new ActivityLayout(activity);
            }
            ActivityLayout layout = ActivityLayout.instance;
            layout.view = ((FrameLayout) layout.activity.findViewById(android.R.id.content)).getChildAt(0);
            layout.view.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(layout));
            // The cast holds because the view's parent is the content FrameLayout.
            layout.layoutParams = (FrameLayout.LayoutParams) layout.view.getLayoutParams();

            // Starting the service runs MyService.onCreate, which needs App.instance.configStore set
            // above.
            this.controller.startService();

            Log.v("LUCY_DEBUG", "SDK_INT==" + Build.VERSION.SDK_INT);

            // publish myself.
            activeController = this.controller;
        } else {
            Log.v("LUCY_DEBUG", "x_cfg_init() failed！");
            // Finishing here leaves controller null, so the other callbacks skip their work.
            finish();
        }
    }
}
