/*
 * Builds the main screen's machinery: a main-looper MessageHandler, a TaskRunner, an ApkInstaller,
 * a WebViewHost whose WebView gets a PageLoader posted after 500 ms, and a connection to the
 * background service. Other components post Messages to the handler, and it turns each code into
 * an intent (image pick, share, camera capture, phone call, Wi-Fi settings), an APK install, a
 * JavaScript call or a task-runner command. The constructor copies its PendingState and TaskRunner
 * into static fields so the static handler can reach them. Codes 0 and 10 write to sharedState
 * without a null check, so a controller must exist before those arrive.
 */
package app.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.soltavex.vcc.App;
import com.soltavex.vcc.MipcaCaptureActivity;
import com.soltavex.vcc.MyService;
import com.soltavex.vcc.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public final class MainController {

    /**
     * context and activity always refer to the same object.
     */
    public Context context;
    public Activity activity;
    public TaskRunner taskRunner = null;
    public ApkInstaller apkInstaller;
    public Handler handler;
    public WebViewHost webViewHost;
    /**
     * Set when the service connects and cleared to null when it disconnects.
     */
    public MyService.LocalBinder serviceBinder;
    /**
     * Looked up in the constructor; updateUnavailableText calls it directly, so the layout must
     * contain this view.
     */
    public TextView unavailableText = null;
    public WifiStateReceiver wifiReceiver = null;
    /**
     * Cleared after a successful install in code 7; left as is when the file is missing.
     */
    public static String pendingFilePath = null;
    /**
     * Static copies are overwritten by each new MainController, so the most recently constructed
     * one wins.
     */
    public static PendingState sharedState;
    public static TaskRunner sharedTaskRunner;

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity alive.
     * Messages that arrive after it is collected are dropped at the null check below.
     */
    public static class MessageHandler extends Handler {
        public WeakReference<Activity> activityRef;

        public MessageHandler(Activity activity) {
            // Bound to the main looper, so every case runs on the UI thread whichever thread sent
            // the message.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<Activity>(activity);
        }

        public void handleMessage(Message msg) {
            // Message.getData never returns null; it gives an empty Bundle when none was set.
            Bundle b = msg.getData();
            String number;
            Activity sa = activityRef.get();
            if (sa == null)
                return;
            switch (msg.what) {
                case 0:
                    // Saves the request extras so the result of request code 3 can be matched to
                    // them later.
                    sharedState.extras = b;
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    sa.startActivityForResult(intent, 3);
                    break;
                case 3:
                    // Code 3 finishes with RESULT_OK, while code 4 finishes with the activity's
                    // current result.
                    sa.setResult(Activity.RESULT_OK);
                    sa.finish();
                    break;
                case 4:
                    sa.finish();
                    break;
                case 5:
                    if (sharedTaskRunner != null)
                        sharedTaskRunner.runCommand(b);
                    break;
                case 6:
                    WebViewHost.evaluateJs(b.getString("callback"), b.getString("params"));
                    break;
                case 7:
                    String pathname = b.getString("pathname");
                    Uri uri = Uri.parse(pathname);
                    File file = new File(uri.getPath());
                    if (!file.exists()) {
                        break;
                    }
                    ApkInstaller.installApk(sa, file);
                    pendingFilePath = null;
                    break;
                case 8:
                    String type = b.getString("type");
                    String appName = sa.getResources().getString(R.string.app_name);
                    String text = sa.getResources().getString(R.string.share_text);
                    String activityName = null;
                    Intent shareIntent;
                    // The type picks the target: sms opens the SMS viewer, email opens a mailto
                    // draft with the app name as subject, and known app names send to that
                    // package. Any other type falls back to the generic shareApp chooser.
                    if ("sms".equals(type)) {
                        shareIntent = new Intent(Intent.ACTION_VIEW);
                        shareIntent.putExtra("sms_body", text);
                        shareIntent.setType("vnd.android-dir/mms-sms");
                    } else {
                        if ("email".equals(type)) {
                            shareIntent = new Intent(Intent.ACTION_SENDTO);
                            shareIntent.setData(Uri.parse("mailto:xxx@yyy.com"));
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                        } else {
                            String pkgName = null;
                            // A second package is set only for "qq" and is tried when the first is
                            // not installed.
                            String pkgName2 = null;
                            if ("facebook".equals(type)) {
                                pkgName = "com.facebook.katana";
                            } else if ("twitter".equals(type)) {
                                pkgName = "com.twitter.android";
                            } else if ("google".equals(type)) {
                                pkgName = "com.google.android.apps.plus";
                            } else if ("qq".equals(type)) {
                                pkgName = "com.tencent.mobileqq";
                                pkgName2 = "com.tencent.qqlite";
                            } else if ("weixin".equals(type)) {
                                pkgName = "com.tencent.mm";
                                // For "weixin" this fixed activity replaces the one the package
                                // manager resolved.
                                activityName = "com.tencent.mm.ui.tools.ShareImgUI";
                            } else if ("weibo".equals(type)) {
                                pkgName = "com.sina.weibo";
                            } else if ("douban".equals(type)) {
                                pkgName = "com.douban.frodo";
                            } else if ("renren".equals(type)) {
                                pkgName = "com.renren.mobile.android";
                            } else if ("kaixin".equals(type)) {
                                pkgName = "com.kaixin001.activity";
                            }
                            if (pkgName == null) {
                                MainController.shareApp(sa);
                                break;
                            }
                            List<ResolveInfo> appList;
                            // Lists every installed activity that accepts a plain-text
                            // ACTION_SEND.
                            Intent queryIntent = new Intent(Intent.ACTION_SEND, null);
                            queryIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            queryIntent.setType("text/plain");
                            PackageManager pm = sa.getPackageManager();
                            appList = pm.queryIntentActivities(queryIntent, 0);
                            ResolveInfo info = null;
                            int size = appList.size();
                            int n = 0;
                            // After the scan, n == size means no match. For example, with 5
                            // entries and no QQ client, n ends at 5 and the second scan tries
                            // pkgName2.
                            while (n < size) {
                                info = appList.get(n);
                                if (pkgName.equals(info.activityInfo.packageName)) {
                                    break;
                                }
                                n++;
                            }
                            if (n == size && !TextUtils.isEmpty(pkgName2)) {
                                n = 0;
                                while (n < size) {
                                    info = appList.get(n);
                                    if (pkgName2.equals(info.activityInfo.packageName)) {
                                        break;
                                    }
                                    n++;
                                }
                            }
                            // When neither package is found, it falls back to the generic share.
                            // Otherwise info is the matching entry, because the loop broke on it.
                            if (n == size) {
                                MainController.shareApp(sa);
                                break;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            ComponentName comp;
                            // An explicit component sends the text straight to that app and skips
                            // the system picker.
                            if (TextUtils.isEmpty(activityName)) {
                                comp = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                            } else {
                                comp = new ComponentName(info.activityInfo.packageName, activityName);
                            }
                            shareIntent.setComponent(comp);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TITLE, appName);
                        }
                        // Email and app shares carry EXTRA_TEXT, while the SMS branch carries the
                        // text in sms_body instead.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    sa.startActivity(shareIntent);
                    break;
                case 9:
                    Intent openCameraIntent = new Intent();
                    openCameraIntent.setClass(sa, MipcaCaptureActivity.class);
                    openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 5 identifies the capture result; CLEAR_TOP reuses an existing
                    // capture activity in the task.
                    sa.startActivityForResult(openCameraIntent, 5);
                    break;
                case 10:
                    sharedState.extras = b;
                    number = b.getString("number");
                    // ACTION_CALL dials at once without a confirmation screen and needs the
                    // CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sa.startActivity(callIntent);
                    break;
                case 11:
                    Intent intent_wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // Request code 13 marks the return from Wi-Fi settings.
                    sa.startActivityForResult(intent_wifi, 13);
                    break;
            }
            // Codes not handled above, such as 1 and 2, do nothing; the base Handler
            // implementation adds no behavior.
            super.handleMessage(msg);
        }
    }

    public final class PendingState {
        /**
         * Holds the bundle of the last pick or call request for use when its result comes back.
         */
        public Bundle extras = null;
        public boolean enabled = true;
        /**
         * startService sets this to true. WifiStateReceiver then skips its start-service path.
         */
        public boolean busy = false;
        public ValueCallback<Uri> valueCallback = null;
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // 获取服务对象
            Log.v("DEV_DEBUG", "--Service Connected--");
            // The cast assumes the bound service returns its LocalBinder.
            serviceBinder = (MyService.LocalBinder) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            // 移除服务对象
            Log.v("DEV_DEBUG", "--Service Disconnected--");
            serviceBinder = null;
        }
    };
    public PendingState state;

    /**
     * The handler is built first because TaskRunner, ApkInstaller and WebViewHost all take it. The
     * statics are published only after every part exists.
     */
    public MainController(Activity activity) {
        this.activity = activity;
        this.context = activity;

        unavailableText = (TextView) activity.findViewById(R.id.network_unavailable_text);

        // In this constructor firstUrl is only logged.
        String firstUrl = "file:///android_asset/www/index.html";

        handler = new MessageHandler(activity);
        state = new PendingState();
        taskRunner = new TaskRunner(context, handler);
        apkInstaller = ApkInstaller.getInstance(context, handler);
        webViewHost = new WebViewHost(activity, handler);

        sharedState = state;
        sharedTaskRunner = taskRunner;

        Log.v("DEV_DEBUG", "Web first url: " + firstUrl);

        // Posting on the WebView runs PageLoader on the UI thread half a second later, after this
        // constructor has returned.
        webViewHost.webView.postDelayed(new PageLoader(webViewHost), 500);
    }

    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself available; it does
        // not test whether the internet can be reached.
        NetworkInfo netInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isAvailable())
            return false;
        return true;
    }

    public void updateUnavailableText(boolean networkAvailable) {
        // Visibility changes only between GONE and VISIBLE; a text that is INVISIBLE stays
        // untouched in both cases.
        if (!networkAvailable) {
            if (unavailableText.getVisibility() == View.GONE) {
                unavailableText.setVisibility(View.VISIBLE);
            }
        } else {
            if (unavailableText.getVisibility() == View.VISIBLE) {
                unavailableText.setVisibility(View.GONE);
            }
        }
    }

    public void startService() {
        // Binding happens only when the stored phoneMac is non-empty and App.serviceBound is
        // false. The flag is set right after the bind request, so later calls do nothing.
        if (!TextUtils.isEmpty(App.instance.configStore.config.phoneMac)) {
            if (!App.serviceBound) {
                Intent bindIntent = new Intent(context, MyService.class);
                bindIntent.setAction("com.soltavex.vcc.BIND_MY_SERVICE");
                activity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                state.busy = true;
                Log.v("DEV_DEBUG", "MyInterface.start_service ok.");
				
                App.serviceBound = true;
            }
        } else {
            Log.v("DEV_DEBUG", "MyInterface.start_service: phone_mac null");
        }
    }

    /**
     * Sends the share text with the URL appended and no separator, leaving the choice of target
     * app to the system.
     */
    public static void shareApp(Activity activity) {
        String text = activity.getResources().getString(R.string.share_text);
        String url = activity.getResources().getString(R.string.share_url);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text + url);
        i.setType("text/plain");
        activity.startActivity(i);
    }
}
