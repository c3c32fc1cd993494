/*
 * Hosts one WebView inside the activity's frame container and connects its pages to native code.
 * The constructor builds and configures the view, wires the page, chrome, key, download and
 * long-click listeners, and creates a bridge; it then publishes the bridge and view in static
 * fields that the static helpers and the prompt dispatcher use. Pages under the app's asset folder
 * call native code through prompt() with a JSON request holding a method name and an args array.
 * ChromeViewClient parses that request on the main thread and either answers directly, calls the
 * bridge, or posts a numbered Message to the shared Handler. destroy tears the view down and
 * clears the static fields only while they still point at this host's objects.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soltavex.vcc.App;
import com.soltavex.vcc.MainActivity;
import com.soltavex.vcc.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewHost {

    /**
     * Bridge of the most recently constructed host. evaluateJs and the back key reach pages only
     * through this field, so it is null before any host exists and after that host is destroyed.
     */
    public static WebJsBridge activeBridge = null;

    /**
     * View of the most recently constructed host. The a_history, a_cacheMode and a_clearCache
     * calls act on this static view rather than on the instance field, so they target whichever
     * host was built last.
     */
    public static WebView activeWebView = null;

    public final Activity activity;

    public final Context context;

    public final FrameLayout container;

    public final ProgressBar progressBar;

    /**
     * Handler supplied by the caller and handed to the bridge. The dispatcher posts share, dial
     * and the other numbered requests to the bridge's handler.
     */
    public Handler handler = null;

    public WebJsBridge bridge = null;

    public WebView webView = null;

    /**
     * The activity's layout must already contain the bar and webview ids, because both are looked
     * up here and the container is used at once by addView.
     */
    public WebViewHost(Activity activity, Handler mHandler) {
        this.activity = activity;
        this.context = this.activity;
        this.handler = mHandler;

        this.progressBar = (ProgressBar) activity.findViewById(R.id.bar);
        this.container = (FrameLayout) this.activity.findViewById(R.id.webview);
        this.webView = new WebView(context);
        this.container.addView(this.webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //支持javascript
        //支持多窗口(android只需要设置这两个就可以支持window.open)
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A scale of 0 leaves the initial zoom to the WebView default, so the wide viewport and
        // overview mode set below decide how the page fits the screen.
        webView.setInitialScale(0);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.WHITE);
        // Pages loaded from file URLs may not script other file URLs or other origins. App pages
        // still reach native code through the prompt dispatcher in ChromeViewClient.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Page media may start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        //页面自适应手机屏幕
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        //允许使用DomStorage
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);

        //适应平台缓存
        String cacheDirPath = webView.getContext().getApplicationContext().getDir("cache_vcc", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);
        // Cached resources are used whenever present, even if stale, and the network is used only
        // on a miss. The a_cacheMode call can switch this to no-cache at runtime.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //清缓存
        webView.clearCache(true);
        webView.setWebChromeClient(new ChromeViewClient());
        webView.setWebViewClient(new PageViewClient());
        webView.setOnKeyListener(new BackKeyListener());
        webView.setDownloadListener(new DownloadHandler());
        webView.setOnLongClickListener(new LongClickBlocker(this));

        // The bridge shares the activity context and handler. Constructing a second host replaces
        // both static references, and from then on static callers reach only the newest host.
        this.bridge = new WebJsBridge(context, this.handler);
        activeBridge = this.bridge;
        activeWebView = webView;
    }

    /**
     * Detaches the view before stopping and destroying it, and turns JavaScript off first so no
     * page script runs during teardown. Any throw from WebView.destroy is caught and only shown as
     * a toast. Because webView is nulled at the end and checked at the start, a second call skips
     * the teardown.
     */
    public void destroy() {
        if (webView != null) {
            if (container != null) {
                container.removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {
                Toast.makeText(context, "WebView.destroy error!", Toast.LENGTH_LONG).show();
            }
        }
        // the page calls of a destroyed host go nowhere
        if (activeWebView == webView) {
            // The identity checks leave a newer host's static references intact when an older host
            // is destroyed.
            activeWebView = null;
        }
        if (activeBridge == bridge) {
            activeBridge = null;
        }
        // Only the view is dropped; container and bridge keep their references.
        webView = null;
    }


    /**
     * Passes both strings unchanged to the active bridge's callJs and silently does nothing when
     * no host is active. The back key uses an empty callback and puts its script in value.
     */
    public static void evaluateJs(String callback, String value) {
        if (activeBridge != null) {
            activeBridge.callJs(callback, value);
        }
    }

    public final class PageViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isInternalHandled = false;
            if (TextUtils.isEmpty(url)) {
                return false;
            } else if (url.startsWith("intent") || url.startsWith("youku")) {
                isInternalHandled = true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                activity.startActivity(intent);
                isInternalHandled = true;
            }
            return isInternalHandled;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            if (url.indexOf("main.html") > 0) {
                view.clearHistory();
            } else if (!TextUtils.isEmpty(url) && url.indexOf("info_connecting.html") > 0) {
                String oriUrl = view.getOriginalUrl();
                if (!TextUtils.isEmpty(oriUrl) && oriUrl.indexOf("nodes_list.html") > 0) {
                    view.goBackOrForward(-2);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the failing page is not replaced or reported to the
            // page.
            Log.d("VCC_DEBUG", "onReceivedError: url=" + failingUrl + ", errorCode=" + errorCode);
        }
    }

    /**
     * Handles the back key by running the page's own back navigation script.
     */
    public static final class BackKeyListener implements View.OnKeyListener {

        /**
         * Only the back key's ACTION_DOWN is consumed, which blocks the default back handling. The
         * page's myGoBack runs if it is defined, otherwise history.go(-1). The key is consumed
         * even when no host is active and the script goes nowhere; the matching ACTION_UP returns
         * false and falls through.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                evaluateJs("", "if (typeof(myGoBack) == \"undefined\") {history.go(-1);} else {myGoBack();}");

                return true;
            }
            return false;
        }

    }

    /**
     * This handle the download event of the webview.
     */
    public static final class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Only a download of this exact URL is acted on. Every other download is ignored, and
            // nothing is handed to a browser.
            String vccApkUrl = "https://downloads.example/vcc/app/vcc.apk";
            if (vccApkUrl.equals(url)) {
                ApkInstaller installer;
                // The shared installer is read under the class lock and used outside it. An
                // installer must already have been created before such a download starts.
                synchronized (ApkInstaller.class) {
                    installer = ApkInstaller.instance;
                }
                installer.startUpdate(url, ConfigStore.getVccApkPath(), "");
            }
        }
    }

    public class ChromeViewClient extends WebChromeClient {

        /**
         * Fullscreen view currently shown over the page, or null when none is shown.
         * customViewCallback is its paired callback.
         */
        public View customView;

        public CustomViewCallback customViewCallback;

        /**
         * Returning true with confirm(text) makes the page's prompt() call return that text. For
         * example, prompt('{"method":"a_getLang","args":[]}') returns the locale tag.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // only the app's own pages reach the bridge; other pages get the plain prompt
            if (url == null || !url.startsWith("file:///android_asset/")) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            result.confirm(jsCallJava(message));
            return true;
        }

        /**
         * Runs the call described by the JSON request of a page prompt and returns its answer.
         */
        private String jsCallJava(String message) {
            // The bridge is read once; every branch below uses this local copy.
            WebJsBridge jsBridge = bridge;
            // calls are only served on the main thread
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                return "abnormal";
            }
            JSONObject request;
            try {
                // Malformed JSON is logged, toasted and written to the crash log, and the page
                // gets an empty answer.
                request = new JSONObject(message);
            } catch (Exception e) {
                Log.v("VCC_DEBUG", "(jsCallJava) " + message + " error! [" + e.getMessage() + "]");
                Toast.makeText(jsBridge.context, "(jsCallJava) " + message + " error! [" + e.getMessage() + "]",
                        Toast.LENGTH_LONG).show();
                CrashHandler.writeCrashLog(e, false, jsBridge.context);
                return "";
            }
            // optString yields an empty string for a missing method, which ends the call with an
            // empty answer.
            String method = request.optString("method");
            if (TextUtils.isEmpty(method)) {
                return "";
            }
            JSONArray args;
            try {
                // args must be a JSON array, possibly empty. If it is missing or not an array, the
                // request takes the same error path as bad JSON.
                args = request.getJSONArray("args");
            } catch (Exception e) {
                Log.v("VCC_DEBUG", "(jsCallJava 2) " + message + " error! [" + e.getMessage() + "]");
                Toast.makeText(jsBridge.context, "(jsCallJava 2) " + message + " error! [" + e.getMessage() + "]",
                        Toast.LENGTH_LONG).show();
                CrashHandler.writeCrashLog(e, false, jsBridge.context);
                return "";
            }
            // This default survives only for a_confirmLoginPass, which skips every assignment in
            // the message chain below and is therefore posted as message 2.
            int msgWhat = 2;
            if ("a_crash_test".equals(method)) {
                // deliberately reads past the end of the array to crash the app
                int[] values = new int[2];
                Log.v("VCC_DEBUG", "a_crash_test1: Access element three :" + values[3]);
                return "";
            }
            // Performs the same out-of-range read but catches it, shows a short toast and writes
            // the exception to the crash log without ending the app.
            if ("a_except_test".equals(method)) {
                try {
                    Log.v("VCC_DEBUG", "a_crash_test1: Access element three :" + (new int[2])[3]);
                } catch (Exception e) {
                    Toast.makeText(jsBridge.context.getApplicationContext(), "a_crash_test2", Toast.LENGTH_SHORT).show();
                    CrashHandler.writeCrashLog(e, false, jsBridge.context);
                }
                return "";
            }
            // Every remaining branch runs inside this try. A missing argument makes getString
            // throw, and any failing bridge call is also caught; both are logged, toasted,
            // crash-logged and answered with an empty string.
            try {
                if ("a_setPosDomain".equals(method)) {
                    // A non-numeric first argument makes parseInt throw NumberFormatException,
                    // which the catch below handles.
                    jsBridge.posDomainId = Integer.parseInt(args.getString(0));
                    return "";
                }
                if ("a_getPosDomainId".equals(method)) {
                    // -1 marks an unset domain id, which is answered with an empty string instead
                    // of a number.
                    if (jsBridge.posDomainId != -1) {
                        return "" + jsBridge.posDomainId;
                    }
                    return "";
                }
                if ("a_getLang".equals(method)) {
                    return jsBridge.configStore.getLocaleTag();
                }
                if ("a_is_tmp_no_pass".equals(method)) {
                    return "1";
                }
                if ("a_check_network_available".equals(method)) {
                    // Relies on MainActivity.activeController already being set.
                    if (!MainActivity.activeController.isNetworkAvailable()) {
                        return "0";
                    }
                    return "1";
                }
                if ("a_vcc".equals(method)) {
                    // The optional second argument is passed as null when absent.
                    return jsBridge.appInfoCall(args.getString(0),
                            args.length() > 1 ? args.getString(1) : null);
                }
                if ("a_json".equals(method)) {
                    String first = args.getString(0);
                    String second = args.length() > 1 ? args.getString(1) : null;
                    String third = args.length() > 2 ? args.getString(2) : null;
                    if (args.length() > 3) {
                        args.getString(3);
                    }
                    if (args.length() > 4) {
                        args.getString(4);
                    }
                    if (args.length() > 5) {
                        args.getString(5);
                    }
                    // Up to three arguments reach dataCall, and missing trailing ones become null.
                    return jsBridge.dataCall(first, second, third);
                }
                if ("a_wifi".equals(method)) {
                    // Up to five arguments are passed, and missing trailing ones become null.
                    return jsBridge.wifiConfigCall(args.getString(0),
                            args.length() > 1 ? args.getString(1) : null,
                            args.length() > 2 ? args.getString(2) : null,
                            args.length() > 3 ? args.getString(3) : null,
                            args.length() > 4 ? args.getString(4) : null);
                }
                if ("a_vnet".equals(method)) {
                    String first = args.getString(0);
                    String second = args.length() > 1 ? args.getString(1) : null;
                    String third = args.length() > 2 ? args.getString(2) : null;
                    String fourth = args.length() > 3 ? args.getString(3) : null;
                    if (args.length() > 4) {
                        args.getString(4);
                    }
                    // The page always gets an empty answer, whatever wifiCall does.
                    jsBridge.wifiCall(first, second, third, fourth);
                    return "";
                }
                if ("a_ac".equals(method)) {
                    jsBridge.apCall(args.getString(0),
                            args.length() > 1 ? args.getString(1) : null,
                            args.length() > 2 ? args.getString(2) : null);
                    return "";
                }
                if ("a_miniac_ajax".equals(method)) {
                    String first = args.getString(0);
                    String second = args.length() > 1 ? args.getString(1) : null;
                    String third = args.length() > 2 ? args.getString(2) : null;
                    Log.v("VCC_DEBUG",
                            "jsCallJava: to run miniac_ajax(" + first + ", " + second + ", " + third + ")");
                    // The request is logged before httpCall runs, and the page gets an empty
                    // answer at once.
                    jsBridge.httpCall(first, second, third);
                    return "";
                }
                if ("a_audio".equals(method)) {
                    String action = args.getString(0);
                    int cmd;
                    // Maps three action names to commands 3, 4 and 5. Any other action maps to -1,
                    // and then nothing is sent to the task runner.
                    if ("initAudiosAndPlayAudio1".equals(action)) {
                        cmd = 3;
                    } else if ("playAudio2".equals(action)) {
                        cmd = 4;
                    } else if ("pauseAudio1".equals(action)) {
                        cmd = 5;
                    } else {
                        cmd = -1;
                    }
                    if (cmd >= 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("cmd", cmd);
                        bundle.putBoolean("background", false);
                        TaskRunner serviceBridge = jsBridge.taskDispatcher;
                        // When the bridge has no task runner, the audio command is dropped without
                        // an error.
                        if (serviceBridge != null) {
                            serviceBridge.runCommand(bundle);
                        }
                    }
                    return "";
                }
                if ("a_showToast".equals(method)) {
                    String text = args.getString(0);
                    // The toast is long only when the second argument is exactly "long"; any other
                    // value, or no value, gives a short toast.
                    int duration = args.length() > 1 && "long".equals(args.getString(1)) ? Toast.LENGTH_LONG
                            : Toast.LENGTH_SHORT;
                    Toast.makeText(jsBridge.context, text, duration).show();
                    return "";
                }
                if ("a_showDialog".equals(method)) {
                    String title = args.getString(0);
                    String text = args.length() > 1 ? args.getString(1) : "";
                    // A missing second argument shows the dialog with empty text.
                    jsBridge.taskDispatcher.ui.showDialog(title, text, false);
                    return "";
                }
                if ("a_hideDialog".equals(method)) {
                    jsBridge.taskDispatcher.ui.hideDialog();
                    return "";
                }
                if ("a_share".equals(method)) {
                    String type = args.getString(0);
                    // Posts message 8 to the bridge's handler, with the requested type in its data
                    // bundle.
                    Message msg = jsBridge.handler.obtainMessage(8);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
                    msg.setData(bundle);
                    msg.sendToTarget();
                    return "";
                }
                if ("a_doCancel".equals(method)) {
                    // Exits only on a second request within 2000 ms of the previous one. For
                    // example, a first call at t=10000 toasts and stores 10000; a call at 11500
                    // (diff 1500) exits; a call at 12500 (diff 2500) toasts again and stores
                    // 12500. A diff of exactly 2000 also exits.
                    if (System.currentTimeMillis() - App.lastExitPressTime > 2000L) {
                        Toast.makeText(jsBridge.context.getApplicationContext(), R.string.pressAgainToExit,
                                Toast.LENGTH_SHORT).show();
                        App.lastExitPressTime = System.currentTimeMillis();
                        return "";
                    }
                    System.exit(0);
                    return "";
                }
                if ("a_sms".equals(method)) {
                    args.getString(0);
                    if (args.length() > 1) {
                        args.getString(1);
                    }
                    if (args.length() > 2) {
                        args.getString(2);
                    }
                    return "";
                }
                if ("a_doLocation".equals(method)) {
                    return "";
                }
                if ("a_history".equals(method)) {
                    String action = args.getString(0);
                    // History actions use the static view of the latest host, not this host's
                    // field.
                    WebView web = activeWebView;
                    if ("getPreUrl".equals(action)) {
                        // getPreUrl answers with the original URL of the current entry.
                        return web.getOriginalUrl();
                    }
                    if ("getCurrentIndex".equals(action)) {
                        return String.valueOf(web.copyBackForwardList().getCurrentIndex());
                    }
                    if ("clearUrls".equals(action)) {
                        web.clearHistory();
                        return "";
                    }
                    if (!"gotoUrl".equals(action)) {
                        return "";
                    }
                    String target = args.getString(1);
                    // There is nothing to do when the target is empty or the current URL already
                    // ends with it.
                    if (TextUtils.isEmpty(target) || web.getUrl().endsWith(target)) {
                        return "";
                    }
                    WebBackForwardList list = web.copyBackForwardList();
                    int currentIndex = list.getCurrentIndex();
                    int size = list.getSize();
                    int index;
                    // Linear search from the oldest entry for the first URL ending with target, so
                    // duplicate matches resolve to the oldest one. For example, with [a.html,
                    // b.html, c.html], current index 2 and target a.html, the search stops at
                    // index 0 and steps is -2.
                    for (index = 0; index < size
                            && !list.getItemAtIndex(index).getUrl().endsWith(target); index++) {
                    }
                    // A target that is not found, or is the current entry, is answered with an
                    // empty string.
                    if (index >= size || index == currentIndex) {
                        return "";
                    }
                    int steps = index - currentIndex;
                    if (!web.canGoBackOrForward(steps)) {
                        return "";
                    }
                    web.goBackOrForward(steps);
                    // "ok" is returned only when the view actually moved.
                    return "ok";
                }
                if ("a_cacheMode".equals(method)) {
                    WebSettings webSettings = activeWebView.getSettings();
                    // "change" switches to no-cache, and any other first argument restores
                    // cache-else-network. The mode is written only when it differs, and the answer
                    // is always "ok".
                    if ("change".equals(args.getString(0))) {
                        if (webSettings.getCacheMode() != WebSettings.LOAD_NO_CACHE) {
                            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                            Log.v("VCC_DEBUG", "Change cache mode to 'no cache'");
                        }
                    } else if (webSettings.getCacheMode() != WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        Log.v("VCC_DEBUG", "Change cache mode to 'load cache else network'");
                    }
                    return "ok";
                }
                if ("a_clearCache".equals(method)) {
                    activeWebView.clearCache(true);
                    // Clears the view's cache and recreates the default "messages" JSON file
                    // through the config store.
                    jsBridge.configStore.createDefaultJsonFile("messages");
                    return "ok";
                }
                // the remaining calls are passed on to the handler as messages
                Bundle bundle = new Bundle();
                // Only a_cropImg and a_dial put data in the bundle; every other posted request
                // carries an empty bundle.
                if ("a_cropImg".equals(method)) {
                    bundle.putString("msg", args.getString(0));
                    msgWhat = 0;
                } else if ("a_dial".equals(method)) {
                    bundle.putString("number", args.getString(0));
                    msgWhat = 10;
                } else if ("a_closeResultOk".equals(method)) {
                    msgWhat = 3;
                } else if ("a_closeMainActivity".equals(method)) {
                    msgWhat = 4;
                } else if (!"a_confirmLoginPass".equals(method)) {
                    if ("a_checkLoginPass".equals(method)) {
                        msgWhat = 1;
                    } else if ("a_scanQRCode".equals(method)) {
                        msgWhat = 9;
                    } else if ("a_wifiSetting".equals(method)) {
                        msgWhat = 11;
                    } else {
                        // Unknown methods get -1, so no message is posted for them.
                        msgWhat = -1;
                    }
                }
                if (msgWhat != -1) {
                    Message msg = jsBridge.handler.obtainMessage(msgWhat);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
                // Every method that posts a message is answered with an empty string, and so is
                // any unknown method.
                return "";
            } catch (Exception e) {
                Log.v("VCC_DEBUG", "(jsCallJava 3) " + message + " error! [" + e.getMessage() + "]");
                Toast.makeText(jsBridge.context, "(jsCallJava 3) " + message + " error! [" + e.getMessage() + "]",
                        Toast.LENGTH_LONG).show();
                CrashHandler.writeCrashLog(e, false, jsBridge.context);
                return "";
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msgStr = consoleMessage.message();
            String sourceId = consoleMessage.sourceId();
            int lineNo = consoleMessage.lineNumber();

            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            // Warnings go to the file log sink; every other level, errors included, goes only to
            // logcat. Both are tagged [I].
            if (level == ConsoleMessage.MessageLevel.WARNING) {
                FileLog.sink.write("VCC_DEBUG", String.format("[I] %s, source: %s (%d)", msgStr, sourceId, lineNo));
            } else {
                Log.v("VCC_DEBUG", String.format("[I] %s, source: %s (%d)", msgStr, sourceId, lineNo));
            }
            // Returning true keeps the WebView from writing its own console log line as well.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The message is read as a JSON array of up to four strings: text, title, OK label and
            // cancel label, with extra entries ignored. For example,
            // ["Delete?","Files","Yes","No"] gives title Files with Yes and No buttons, while
            // ["Delete?"] gives the default title, the default OK and a neutral cancel.
            String[] array = null;
            if (!TextUtils.isEmpty(message)) {
                ErrorInfo errorInfo = App.instance.errorInfo;
                try {
                    JSONArray tmpArr = new JSONArray(message);
                    int cnt = Math.min(tmpArr.length(), 4);
                    array = new String[cnt];
                    for (int i = 0; i < cnt; i++) {
                        array[i] = tmpArr.optString(i);
                    }
                } catch (JSONException e) {
                    // A parse failure records type 8 and code 102 in the shared error info, then
                    // the confirm falls back to the default dialog.
                    errorInfo.type = 8;
                    errorInfo.code = 102;
                    errorInfo.detail = message;
                    array = null;
                }
            }

            // Empty messages, "[]" and parse failures all take the default path below.
            if (array != null && array.length > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage(array[0]);
                if (array.length > 1) {
                    dialog.setTitle(array[1]);
                } else {
                    dialog.setTitle(R.string.confirm);
                }
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                };
                if (array.length > 2) {
                    dialog.setPositiveButton(array[2], ok);
                } else {
                    dialog.setPositiveButton(R.string.ok, ok);
                }
                DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                };
                if (array.length > 3) {
                    dialog.setNegativeButton(array[3], cancel);
                } else {
                    // Without a fourth label, cancel sits in the neutral slot instead of the
                    // negative one.
                    dialog.setNeutralButton(R.string.cancel, cancel);
                }
                // Every key is consumed, back included, and the dialog is not cancelable. It can
                // only close through a button, and every button resolves the result that the
                // page's confirm() waits on.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.v("VCC_DEBUG", "onJsConfirm: keyCode==" + keyCode + ", event=" + event);
                        return true;
                    }
                });
                dialog.setCancelable(false);
                dialog.create().show();
                return true;
            } else {
                ErrorInfo errorInfo = App.instance.errorInfo;
                // Any non-zero error code is toasted before the default confirm, even one left in
                // the shared error info by an earlier failure.
                if (errorInfo.code != 0) {
                    String errorHint = errorInfo.describe();
                    Toast.makeText(context, errorHint, Toast.LENGTH_LONG).show();
                }
                return super.onJsConfirm(view, url, message, result);
            }
        }

        @Override
        public void onHideCustomView() {
            // The page is made visible again even when no fullscreen view is shown.
            webView.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            container.removeView(customView);
            // The callback is notified before the reference is dropped, and the activity then
            // returns to portrait.
            customViewCallback.onCustomViewHidden();
            customView = null;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // 退出全屏
            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // The bar is hidden at 100. Below that it is shown again if hidden and its progress
            // updated, so each new load makes it reappear.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);

            // While a fullscreen view is already shown, a new request is declined at once through
            // its own callback.
            if (this.customView != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }

            this.customView = view;
            // The fullscreen view goes into the same container on top of the hidden page, and the
            // activity switches to landscape.
            container.addView(customView);
            this.customViewCallback = customViewCallback;
            webView.setVisibility(View.GONE);
            // 全屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
