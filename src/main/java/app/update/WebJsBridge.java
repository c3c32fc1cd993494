/*
 * Turns named commands from the web page into local work. That work covers JSON config files read
 * and written through ConfigStore, app version and installer actions, and Wi-Fi inspection and
 * setup through WifiAdmin and its node list. Long jobs go to the shared TaskRunner as Bundles
 * keyed by a numeric "cmd". Most entry methods compare a name argument against fixed strings and
 * return a String at once; results of queued jobs reach the page later through a JavaScript
 * callback run on the active WebView. The instance fields carry state between calls: the cached
 * "data" file, the selected gateway id used in per-gateway file names, the device MAC read once,
 * and node JSON passed into setup jobs.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.soltavex.vcc.MainActivity;
import com.soltavex.vcc.R;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared singletons it forwards to, plus mutable state read and written across calls.
 * All fields are public, so code outside this class can read them and assign the non-final ones.
 */
public class WebJsBridge {
    /**
     * Shared installer. The install commands pass it an empty URL with a local path, and the
     * update commands pass a download URL.
     */
    public final ApkInstaller apkDownloader;
    public final Context context;
    public final ConfigStore configStore;
    /**
     * Text of the "data" JSON file. It is null until first needed, filled lazily by getJson,
     * reloaded by renewJson and replaced by a successful setJson.
     */
    public String dataCache = null;
    public final Handler handler;
    /**
     * Device MAC, fetched from WifiAdmin on the first mt7681 call and reused afterwards. It stays
     * null until then.
     */
    public String macAddress = null;
    /**
     * Passed unchanged as nodesJsonStr in the mt7681 job bundle. This class never assigns it, so
     * it stays null unless set from outside.
     */
    public String nodesJson = null;
    /**
     * Selected gateway id appended to per-gateway file names. It is -1 until set, which gives
     * names such as gateways_-1.
     */
    public int posDomainId = -1;
    public final TaskRunner taskDispatcher;
    public final WifiAdmin wifiController;
    public int lastIndex = -1;

    /**
     * Every bridge shares the same TaskRunner, WifiAdmin and ApkInstaller instances, each fetched
     * or created once per process.
     */
    public WebJsBridge(Context context, Handler handler) {
        this.context = context;
        this.configStore = ConfigStore.getInstance();
        TaskRunner runner;
        // The check and the creation happen inside one synchronized block, so only the first
        // bridge constructs the runner. Later bridges reuse it, and their own context and handler
        // are not handed to it.
        synchronized (TaskRunner.class) {
            if (TaskRunner.instance == null) {
                TaskRunner.instance = new TaskRunner(context, handler);
            }
            runner = TaskRunner.instance;
        }
        this.taskDispatcher = runner;
        this.wifiController = WifiAdmin.getInstance(context);
        this.apkDownloader = ApkInstaller.getInstance(context, handler);
        this.handler = handler;
    }

    /**
     * Builds a one-argument JavaScript call and runs it on WebViewHost.activeWebView. With
     * callback onDone and value x the script is onDone('x'); with an empty value it is onDone().
     * With an empty callback, the value itself is run as the script. The value is placed between
     * single quotes exactly as given.
     */
    public void evaluateJs(String callback, String value) {
        WebView webView = WebViewHost.activeWebView;
        if (!TextUtils.isEmpty(callback)) {
            value = TextUtils.isEmpty(value) ? callback + "()" : callback + "('" + value + "')";
        }
        // WebView.evaluateJavascript has to run on the UI thread, which callJs arranges. The null
        // result callback means any value the script returns is dropped.
        webView.evaluateJavascript(value, null);
    }

    /**
     * Runs evaluateJs directly when already on the main thread and otherwise posts it through the
     * activity's runOnUiThread. The cast means the context must be a MainActivity whenever this is
     * called from a worker thread, or a ClassCastException is thrown.
     */
    public void callJs(final String jsFunction, final String msgText) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            evaluateJs(jsFunction, msgText);
        } else {
            ((MainActivity) this.context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            evaluateJs(jsFunction, msgText);
                        }
                    }
            );
        }
    }

    // these files are kept per selected gateway, read and written under the same name
    private String perGatewayName(String name) {
        if ("gateways".equals(name) || "hotspots".equals(name) || "status".equals(name) || "timers".equals(name) || "autos".equals(name) || "scenes".equals(name)) {
            // For example, with posDomainId 3 the name "timers" becomes "timers_3", while "data",
            // "sys" and any other name pass through unchanged.
            return name + "_" + this.posDomainId;
        }
        return name;
    }

    /**
     * Storage commands chosen by name. getJson, renewJson and setJson act on the JSON file named
     * by arg1, mapped through perGatewayName, with arg2 as the new content for setJson. The other
     * names edit fields of the "sys" file together with the in-memory ConfigStore.config copy,
     * always writing the file before touching memory. Results are "ok", "error", the requested
     * text, or "" for an unknown name.
     */
    public final String dataCall(String name, String arg1, String arg2) {
        if ("getJson".equals(name)) {
            // When configStore is null, getJson and renewJson fall through to the empty-string
            // return at the end.
            if (this.configStore != null) {
                if ("data".equals(arg1)) {
                    // Only "data" is cached. It is read from storage on the first request and then
                    // served from memory until renewJson or setJson changes it.
                    if (this.dataCache == null) {
                        this.dataCache = this.configStore.readJsonFile("data");
                    }
                    return this.dataCache;
                }
                // Every other file is read from storage on each call, its per-gateway name
                // resolved against the current posDomainId.
                return this.configStore.readJsonFile(perGatewayName(arg1));
            }
        } else if ("renewJson".equals(name)) {
            if (this.configStore != null) {
                if ("data".equals(arg1)) {
                    // renewJson answers "ok" for any file name but refreshes the cache only for
                    // "data".
                    this.dataCache = this.configStore.readJsonFile("data");
                }
                return "ok";
            }
        } else if ("setJson".equals(name)) {
            if (this.configStore != null) {
                // The cache is replaced only after the write returns true, so a failed write
                // leaves the cached copy matching what is stored.
                if (this.configStore.writeJsonFile(perGatewayName(arg1), arg2)) {
                    if ("data".equals(arg1)) {
                        this.dataCache = arg2;
                    }
                    return "ok";
                }
            }
            return "error";
        } else if ("setBoundPhoneNum".equals(name)) {
            // arg1 is a JSON object with phone_number and optionally vid, account_authkey and
            // expire_time. Each present value is merged into the current sys file before it is
            // written back.
            ConfigStore store = this.configStore;
            boolean saved;
            try {
                JSONObject params = new JSONObject(arg1);
                JSONObject sys = new JSONObject(store.readJsonFile("sys"));
                // optString gives an empty string when phone_number is absent, and that empty
                // value is stored.
                String phoneNumber = params.optString("phone_number");
                sys.putOpt("bound_phone_number", phoneNumber);
                boolean has_vid = false;
                boolean has_authkey = false;
                int vid = 0;
                String vid_authkey = "";
                int vid_expire_time = 0;
                // vid alone updates only vid. account_authkey also needs expire_time, because
                // getInt throws JSONException when expire_time is missing, and the whole save is
                // then abandoned.
                if (params.has("vid")) {
                    vid = params.getInt("vid");
                    sys.put("vid", vid);
                    if (params.has("account_authkey")) {
                        vid_authkey = params.optString("account_authkey");
                        sys.putOpt("vid_authkey", vid_authkey);
                        vid_expire_time = params.getInt("expire_time");
                        sys.put("vid_expire_time", vid_expire_time);
                        has_authkey = true;
                    }
                    has_vid = true;
                }
                // The in-memory config changes only after the file write succeeds, so both copies
                // stay in step.
                saved = store.writeJsonFile("sys", sys.toString());
                if (saved) {
                    store.config.boundPhoneNumber = phoneNumber;
                    if (has_vid) {
                        store.config.vid = vid;
                        if (has_authkey) {
                            store.config.vidAuthkey = vid_authkey;
                            store.config.vidExpireTime = vid_expire_time;
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse failures, including an unparsable sys file, are recorded in the shared
                // ErrorInfo with the raw argument as detail, and "error" is returned.
                ErrorInfo error = store.errorInfo;
                error.type = 8;
                error.code = 112;
                error.detail = arg1;
                saved = false;
            }
            if (saved) {
                return "ok";
            }
            return "error";
        } else if ("getBoundPhoneNum".equals(name)) {
            // getBoundPhoneNum and getPhoneStr both answer an empty string while config is not
            // loaded.
            if (this.configStore.config != null) {
                return this.configStore.config.boundPhoneNumber;
            }
            return "";
        } else if ("getPhoneStr".equals(name)) {
            if (this.configStore.config != null) {
                return this.configStore.getPhoneJson();
            }
            return "";
        } else if ("clearLoginPass".equals(name)) {
            // Blanks login_password in the sys file first and in memory second. A parse error or
            // failed write returns "error" and leaves memory unchanged.
            ConfigStore store = this.configStore;
            try {
                JSONObject sys = new JSONObject(store.readJsonFile("sys"));
                sys.putOpt("login_password", "");
                if (store.writeJsonFile("sys", sys.toString())) {
                    store.config.loginPassword = "";
                    return "ok";
                }
            } catch (JSONException e) {
                ErrorInfo error = store.errorInfo;
                error.type = 8;
                error.code = 116;
                error.detail = "clearLoginPass";
            }
            return "error";
        } else if ("getQuestionStr".equals(name)) {
            // Serializes the three question indexes and answers from memory, not from the file.
            // putOpt leaves out any null answer. On a JSON error, ErrorInfo is filled and the
            // empty string is returned.
            ConfigStore store = this.configStore;
            String questions = "";
            try {
                JSONObject obj = new JSONObject();
                obj.put("question1_index", store.config.question1Index);
                obj.putOpt("question1_ans", store.config.question1Answer);
                obj.put("question2_index", store.config.question2Index);
                obj.putOpt("question2_ans", store.config.question2Answer);
                obj.put("question3_index", store.config.question3Index);
                obj.putOpt("question3_ans", store.config.question3Answer);
                questions = obj.toString();
            } catch (JSONException e) {
                ErrorInfo error = store.errorInfo;
                error.type = 8;
                error.code = 105;
                error.detail = "getQuestionStr";
            }
            return questions;
        } else if ("setQuestionStr".equals(name)) {
            // Requires both arg1 and the stored sys text to be non-empty; otherwise it returns
            // "error" without changing anything.
            ConfigStore store = this.configStore;
            boolean saved;
            try {
                String sysJson = store.readJsonFile("sys");
                if (!TextUtils.isEmpty(arg1) && !TextUtils.isEmpty(sysJson)) {
                    JSONObject params = new JSONObject(arg1);
                    JSONObject sys = new JSONObject(sysJson);
                    // All three indexes are mandatory, because a missing one makes getInt throw
                    // and nothing is written. A missing answer is stored as an empty string
                    // instead.
                    int index1 = params.getInt("question1_index");
                    sys.put("question1_index", index1);
                    String ans1 = params.optString("question1_ans");
                    sys.putOpt("question1_ans", ans1);
                    int index2 = params.getInt("question2_index");
                    sys.put("question2_index", index2);
                    String ans2 = params.optString("question2_ans");
                    sys.putOpt("question2_ans", ans2);
                    int index3 = params.getInt("question3_index");
                    sys.put("question3_index", index3);
                    String ans3 = params.optString("question3_ans");
                    sys.putOpt("question3_ans", ans3);
                    // The six in-memory fields are assigned only once the sys file has been
                    // written.
                    if (store.writeJsonFile("sys", sys.toString())) {
                        store.config.question1Index = index1;
                        store.config.question1Answer = ans1;
                        store.config.question2Index = index2;
                        store.config.question2Answer = ans2;
                        store.config.question3Index = index3;
                        store.config.question3Answer = ans3;
                        saved = true;
                    } else {
                        saved = false;
                    }
                } else {
                    saved = false;
                }
            } catch (JSONException e) {
                ErrorInfo error = store.errorInfo;
                error.type = 8;
                error.code = 116;
                error.detail = "setQuestionStr";
                saved = false;
            }
            if (saved) {
                return "ok";
            }
            return "error";
        } else if ("clearMessage".equals(name)) {
            // Replaces the messages file with its default content through ConfigStore.
            if (this.configStore.createDefaultJsonFile("messages")) {
                return "ok";
            }
            return "error";
        } else if ("addMessage".equals(name)) {
            // Forwards both arguments to ConfigStore.checkUpdateResult and maps its boolean to
            // "ok" or "error".
            if (this.configStore.checkUpdateResult(arg1, arg2)) {
                return "ok";
            }
            return "error";
        }
        // Reached by unknown names and by getJson or renewJson without a ConfigStore.
        return "";
    }

    /**
     * Answers version queries with fixed strings and drives update actions. An update check is
     * queued on TaskRunner, and existence checks compare a downloaded file's length with the byte
     * count given in arg. Install and update go to ApkInstaller, and uninstall goes to the system.
     * Every branch returns at once, mostly with an empty string, since results of queued work
     * reach the page through its callback.
     */
    public final String appInfoCall(String name, String arg) {
        if ("getVccVersionTxt".equals(name)) {
            return "VCC V21.8.14";
        }
        if ("getApVersionTxt".equals(name)) {
            String s = "3.2.21.7.7";
            Log.v("DEV_DEBUG", "vcc: getApVersionTxt=" + s);
            return s;
        } else if ("getVccVersionNo".equals(name)) {
            return "210814";
        } else {
            String apkPath;
            boolean result = false;
            Bundle bundle;
            // arg is the name of the JavaScript callback, and an empty one cancels the check with
            // an empty answer.
            if ("checkVccUpdate".equals(name)) {
                if (TextUtils.isEmpty(arg)) {
                    return "";
                }
                bundle = new Bundle();
                bundle.putInt("cmd", 1);
                bundle.putString("callback", arg);
                // A callback name starting with "TAG:" runs the check as a background job; any
                // other name runs it in the foreground.
                if (arg.startsWith("TAG:")) {
                    bundle.putBoolean("background", true);
                } else {
                    bundle.putBoolean("background", false);
                }
                this.taskDispatcher.runCommand(bundle);
                return "";
            } else if ("checkVccApkExist".equals(name)) {
                // arg must be a decimal byte count; otherwise parseInt throws
                // NumberFormatException, which reaches the caller.
                int expectedSize = Integer.parseInt(arg);
                // Answers "1" only when external storage is mounted, the file exists and its
                // length equals the expected size. For example, an expected 2048 against a
                // 1024-byte file logs both numbers and answers "0".
                if (ConfigStore.isExternalMounted()) {
                    apkPath = ConfigStore.getVccApkPath();
                    File file = new File(apkPath);
                    if (file.exists()) {
                        // The int is widened to long so it can be compared with File.length().
                        if (((long) expectedSize) == file.length()) {
                            result = true;
                        } else {
                            Log.v("DEV_DEBUG", "isVccApkExist: f.length()=" + file.length() + ", bytes=" + expectedSize);
                        }
                    }
                }
                return result ? "1" : "0";
            } else if ("installVccApk".equals(name)) {
                apkPath = ConfigStore.getVccApkPath();
                // An empty path stands for missing external storage, so a toast is shown instead
                // of installing.
                if (!TextUtils.isEmpty(apkPath)) {
                    this.apkDownloader.startUpdate("", apkPath, "");
                    return "";
                }
                Toast.makeText(this.context, "SDCard not found!", Toast.LENGTH_LONG).show();
                return "";
            } else if ("updateVccApk".equals(name)) {
                // arg is forwarded as the third argument of startUpdate, whereas installVccApk
                // passes an empty string there.
                this.apkDownloader.startUpdate("https://downloads.example/vcc/app/vcc.apk", ConfigStore.getVccApkPath(), arg);
                return "";
            } else if ("deleteVccApk".equals(name)) {
                // Opens the system uninstall screen for this app's own package, using
                // ACTION_DELETE with a package: URI.
                Uri packageUri = Uri.parse("package:" + this.context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                context.startActivity(intent);
                return "";
            } else if ("checkIsEmui".equals(name)) {
                Log.v("DEV_DEBUG", "vcc: checkIsEmui ...");
                // the system properties are read only once
                if (!SystemProps.initialized) {
                    // Any one non-empty property out of the three is enough for the answer "1".
                    SystemProps.available = !TextUtils.isEmpty(SystemProps.getSystemProperty("ro.build.hw_emui_api_level"))
                            || !TextUtils.isEmpty(SystemProps.getSystemProperty("ro.build.version.emui"))
                            || !TextUtils.isEmpty(SystemProps.getSystemProperty("ro.confg.hw_systemversion"));
                    SystemProps.initialized = true;
                }
                return SystemProps.available ? "1" : "0";
            } else if ("checkEmuiupdaterApkExist".equals(name)) {
                // Same size rule as checkVccApkExist, applied to the path from getUpdateApkPath.
                int expectedSize = Integer.parseInt(arg);
                if (ConfigStore.isExternalMounted()) {
                    apkPath = ConfigStore.getUpdateApkPath();
                    File file = new File(apkPath);
                    if (file.exists()) {
                        if (((long) expectedSize) == file.length()) {
                            result = true;
                        } else {
                            Log.v("DEV_DEBUG", "isEmuiupdaterApkExist: f.length()=" + file.length() + ", bytes=" + expectedSize);
                        }
                    }
                }
                return result ? "1" : "0";
            } else if ("installEmuiupdaterApk".equals(name)) {
                // Same empty-path rule as installVccApk, with the other file path.
                apkPath = ConfigStore.getUpdateApkPath();
                if (!TextUtils.isEmpty(apkPath)) {
                    this.apkDownloader.startUpdate("", apkPath, "");
                    return "";
                }
                Toast.makeText(this.context, "SDCard not found!", Toast.LENGTH_LONG).show();
                return "";
            } else if ("updateEmuiupdaterApk".equals(name)) {
                // Unlike updateVccApk, no callback argument is forwarded here.
                this.apkDownloader.startUpdate("https://downloads.example/vcc/app/emuiupdater.apk", ConfigStore.getUpdateApkPath(), "");
            }
            return "";
        }
    }

    /**
     * Queues device-side jobs on TaskRunner, but only while its nativeLib exists and reports
     * started; otherwise the call is only logged. When runCommand returns -1 the job did not
     * start; for mt7681 and classifyToProc the page callback then gets a NOSTART JSON reply at
     * once. Every path returns an empty string.
     */
    public final String wifiCall(String name, String arg1, String arg2, String arg3) {
        if (this.taskDispatcher != null && TaskRunner.nativeLib != null && TaskRunner.nativeLib.started) {
            String ssid;
            if ("mt7681".equals(name)) {
                // undo the URL-encoding of quotes in the SSID
                ssid = arg1;
                // For example, arg1 Bob%27s becomes Bob's; other percent escapes are left as they
                // are.
                if (ssid.contains("%27")) {
                    ssid = ssid.replaceAll("%27", "'");
                }
                if (ssid.contains("%22")) {
                    ssid = ssid.replaceAll("%22", "\"");
                }
                // The MAC is fetched once per bridge and kept in macAddress for later calls.
                if (this.macAddress == null) {
                    this.macAddress = this.wifiController.getMacAddress();
                }
                Bundle bundle = new Bundle();
                bundle.putString("ssid", ssid);
                bundle.putString("pass", arg2);
                bundle.putString("mac", this.macAddress);
                bundle.putString("nodesJsonStr", this.nodesJson);
                bundle.putInt("cmd", 31);
                bundle.putString("callback", arg3);
                bundle.putBoolean("background", true);
                // A refused job is reported to the callback immediately, so the page is not left
                // waiting for a result that will never come.
                if (this.taskDispatcher.runCommand(bundle) == -1) {
                    Log.v("DEV_DEBUG", "onPostExecute to runJsFunc:" + arg3 + " {\"reply_code\":\"NOSTART\",\"reply_msg\":\"Has task already runed.\"}");
                    callJs(arg3, "{\"reply_code\":\"NOSTART\",\"reply_msg\":\"Has task already runed.\"}");
                }
            } else {
                Bundle bundle2;
                // stopScan and stopSmartConnection each send a foreground command with an empty
                // callback and ignore what runCommand returns.
                if ("stopScan".equals(name)) {
                    bundle2 = new Bundle();
                    bundle2.putInt("cmd", 18);
                    bundle2.putString("callback", "");
                    bundle2.putBoolean("background", false);
                    this.taskDispatcher.runCommand(bundle2);
                } else if ("stopSmartConnection".equals(name)) {
                    bundle2 = new Bundle();
                    bundle2.putInt("cmd", 17);
                    bundle2.putString("callback", "");
                    bundle2.putBoolean("background", false);
                    this.taskDispatcher.runCommand(bundle2);
                } else if ("led_on".equals(name)) {
                    // arg1 is a numeric id, and an empty one does nothing. arg2 equal to "1"
                    // selects command 22; any other value selects 23.
                    if (!TextUtils.isEmpty(arg1)) {
                        int epid = Integer.parseInt(arg1);
                        Bundle bundle3 = new Bundle();
                        bundle3.putInt("cmd", "1".equals(arg2) ? 22 : 23);
                        bundle3.putInt("id", epid);
                        bundle3.putBoolean("background", true);
                        this.taskDispatcher.runCommand(bundle3);
                    }
                } else if ("classifyToProc".equals(name)) {
                    // Sends arg1 as jsonStr with up_type vnet, reporting a refused start to the
                    // callback named by arg2.
                    Bundle bundle4 = new Bundle();
                    bundle4.putInt("cmd", 34);
                    bundle4.putString("up_type", "vnet");
                    bundle4.putString("jsonStr", arg1);
                    bundle4.putString("callback", arg2);
                    bundle4.putBoolean("background", true);
                    if (this.taskDispatcher.runCommand(bundle4) == -1) {
                        callJs(arg2, "{\"reply_code\":\"NOSTART\",\"reply_msg\":\"Has task already runed.\"}");
                    }
                }
            }
        } else {
            Log.v("DEV_DEBUG", "vnet return");
        }
        return "";
    }

    /**
     * Forwards two kinds of request to TaskRunner as background jobs; every other name is ignored.
     * A refused start is reported through WebViewHost.evaluateJs rather than callJs.
     */
    public final String apCall(String name, String arg1, String arg2) {
        Bundle bundle = new Bundle();
        Log.v("DEV_DEBUG", "to ac(), subname=" + name + ", arg1=" + arg1 + ", arg2=" + arg2);
        // Both names map to command 35 with up_type v2net; arg1 is the JSON payload and arg2 the
        // callback.
        if ("ac_ex_mgmt_aps".equals(name) || "ac_get_aps_rsp".equals(name)) {
            bundle.putInt("cmd", 35);
            bundle.putString("up_type", "v2net");
            bundle.putString("jsonStr", arg1);
            bundle.putString("callback", arg2);
            bundle.putBoolean("background", true);
            if (this.taskDispatcher.runCommand(bundle) == -1) {
                WebViewHost.evaluateJs(arg2, "{\"reply_code\":\"NOSTART\",\"reply_msg\":\"Has task already runed.\"}");
            }
        } else if ("downloadUpgradeVFile".equals(name)) {
            // arg1 is passed as the job's args and arg2 as its callback.
            bundle.putInt("cmd", 36);
            bundle.putBoolean("background", true);
            bundle.putString("args", arg1);
            bundle.putString("callback", arg2);
            if (this.taskDispatcher.runCommand(bundle) == -1) {
                WebViewHost.evaluateJs(arg2, "{\"reply_code\":\"NOSTART\",\"reply_msg\":\"Has task already runed.\"}");
            }
        }
        return "";
    }

    /**
     * Dispatcher for Wi-Fi operations. It reads the phone's current connection through WifiAdmin
     * and maintains WifiAdmin.NodeMonitor's cfgNodes list, where each node has a bssid and old and
     * new SSID, password and auth. It also maintains the monitor's lock state (lockedBssid,
     * lockedIndex, lock timing), edits the system's saved networks, shows dialogs and queues Wi-Fi
     * jobs. Results are plain strings or small JSON texts, and unknown names return an empty
     * string.
     */
    public final String wifiConfigCall(String name, String arg1, String arg2, String arg3, String arg4) {
        Bundle bundle;
        if ("getCurConnSsid".equals(name)) {
            return this.wifiController.getSsid();
        }
        if ("getCurConnBssid".equals(name)) {
            String bssid = this.wifiController.getBssid();
            Log.v("DEV_DEBUG", "wifi: getCurConnBssid: bssid=" + bssid);
            // Null and the all-zero address both mean there is no connection, so the answer is
            // empty.
            if (bssid == null || "00:00:00:00:00:00".equals(bssid)) {
                return "";
            }
            // 02:00:00:00:00:00 is the placeholder Android reports when the real BSSID is
            // withheld, so like an empty string it falls through to the queued lookup below.
            if (!"".equals(bssid) && !"02:00:00:00:00:00".equals(bssid)) {
                return bssid;
            }
            // no usable BSSID here, hand it over to the task runner
            bundle = new Bundle();
            // No callback is attached, and this call answers "" at once.
            bundle.putInt("cmd", 38);
            bundle.putBoolean("background", true);
            this.taskDispatcher.runCommand(bundle);
            return "";
        } else {
            if ("get_cfg_conn_pwd".equals(name)) {
                // Gives the password of whichever credential set the node currently uses, chosen
                // by useNew. A BSSID with no node gets the fixed "12345678".
                WifiAdmin.NodeMonitor.CfgNode node = this.wifiController.nodes.findNodeByBssid(arg1);
                if (node != null) {
                    return node.useNew ? node.newPwd : node.oldPwd;
                } else {
                    return "12345678";
                }
            } else if ("check_is_cfgnode".equals(name)) {
                if (TextUtils.isEmpty(arg1)) {
                    return "";
                }
                // Node BSSIDs are lowercased when add_cfg_node stores them, so the argument is
                // lowercased before the lookup to match.
                arg1 = arg1.toLowerCase();
                Log.v("DEV_DEBUG", "check_is_cfgnode: bssid=" + arg1 + ", ssid=" + arg2);
                WifiAdmin.NodeMonitor.CfgNode node2 = this.wifiController.nodes.findNodeByBssid(arg1);
                if (node2 != null) {
                    return "{\"is_cfgnode\":1}";
                }
                // When the BSSID is not a node but an SSID is given, the answer reports that
                // SSID's saved network id, for example {"is_cfgnode":0, "networkId":5}, or -1 when
                // none exists.
                if (!TextUtils.isEmpty(arg2)) {
                    WifiConfiguration config = this.wifiController.getConfigBySsid(arg2);
                    return (config == null || config.networkId == -1) ? "{\"is_cfgnode\":0, \"networkId\":-1}" : "{\"is_cfgnode\":0, \"networkId\":" + config.networkId + "}";
                }
                return "";
            } else if ("try_to_conn_hotspot".equals(name)) {
                // arg1 is the SSID, arg2 the password, arg3 the security type and arg4 the BSSID.
                // For a device node, tryConnect is asked for a network id first; if it gives one,
                // the phone connects and the id is returned as JSON. Every other case falls back
                // to testWifiPassword with the raw arguments.
                String bssid = "";
                if (!TextUtils.isEmpty(arg4)) {
                    bssid = arg4.toLowerCase();
                }
                Log.v("DEV_DEBUG", "[dev] wifi try_to_conn_hotspot: ssid=" + arg1 + ", pwd=***, sec1=" + arg3 + ", bssid1=" + bssid);
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                String msg;
                if (nodes.isDeviceBssid(bssid)) {
                    int networkId;
                    WifiAdmin.NodeMonitor.CfgNode node;
                    // The node lookup needs both a BSSID and an SSID; missing either leaves
                    // networkId at -1 and leads to the fallback.
                    if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(arg1) && (node = nodes.findNodeByBssid(bssid.toLowerCase())) != null) {
                        // The node's position in cfgNodes is passed along with the SSID.
                        networkId = node.tryConnect(arg1, nodes.cfgNodes.indexOf(node));
                        if (networkId != -1) {
                            this.wifiController.connectNetwork(networkId);
                        }
                    } else {
                        networkId = -1;
                    }
                    if (networkId != -1) {
                        return "{\"networkId\":" + networkId + "}";
                    }
                    msg = "try_to_conn_hotspot: 1. to run testWifiPassword();";
                } else {
                    msg = "try_to_conn_hotspot: 2. to run testWifiPassword();";
                }
                Log.v("DEV_DEBUG", msg);
                return this.wifiController.testWifiPassword(arg1, arg2, arg3);
            } else if ("try_to_set_hotspot".equals(name)) {
                // Follows the same path as try_to_conn_hotspot, except that an id from tryConnect
                // is returned without connecting and the fallback is configureWifiPassword.
                String bssid = "";
                if (!TextUtils.isEmpty(arg4)) {
                    bssid = arg4.toLowerCase();
                }
                Log.v("DEV_DEBUG", "[dev] wifi try_to_conn_hotspot: ssid=" + arg1 + ", pwd=***, sec1=" + arg3 + ", bssid1=" + bssid);
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                String msg;
                if (nodes.isDeviceBssid(bssid)) {
                    int networkId;
                    WifiAdmin.NodeMonitor.CfgNode node;
                    if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(arg1) && (node = nodes.findNodeByBssid(bssid.toLowerCase())) != null) {
                        networkId = node.tryConnect(arg1, nodes.cfgNodes.indexOf(node));
                    } else {
                        networkId = -1;
                    }
                    if (networkId != -1) {
                        return "{\"networkId\":" + networkId + "}";
                    }
                    msg = "try_to_set_hotspot: 1. to run testWifiPassword();";
                } else {
                    msg = "try_to_set_hotspot: 2. to run testWifiPassword();";
                }
                Log.v("DEV_DEBUG", msg);
                return this.wifiController.configureWifiPassword(arg1, arg2, arg3);
            } else if ("to_conn_exist_wifi".equals(name)) {
                if (TextUtils.isEmpty(arg1)) {
                    return "";
                }
                // arg1 must be a decimal network id. -1 means no network and gives an empty
                // answer; otherwise the answer reports whether connecting succeeded.
                int networkId = Integer.parseInt(arg1);
                if (networkId != -1) {
                    Log.v("DEV_DEBUG", "try_to_conn_wificonfig: networkId=" + networkId);
                    return this.wifiController.connectNetwork(networkId) ? "ok" : "failed";
                }
                return "";
            } else if ("add_cfg_node".equals(name)) {
                // arg1 is a JSON object that must have all seven keys (bssid plus old and new
                // ssid, pwd and auth); if any is missing, the record is dropped and "failed"
                // returned. A node already holding the BSSID gets only its new credentials and
                // time replaced and its state reset; otherwise a new node is appended. After a
                // successful save, the node's network ids are worked out again.
                WifiAdmin wifiAdmin = this.wifiController;
                ConfigStore.Record record;
                try {
                    JSONObject obj = new JSONObject(arg1);
                    record = new ConfigStore.Record();
                    record.bssid = obj.getString("bssid");
                    // Lowercased so that later lookups by BSSID find the node.
                    record.bssid = !TextUtils.isEmpty(record.bssid) ? record.bssid.toLowerCase() : "";
                    record.oldSsid = obj.getString("old_ssid");
                    record.oldPwd = obj.getString("old_pwd");
                    record.oldAuth = obj.getString("old_auth");
                    record.newSsid = obj.getString("new_ssid");
                    record.newPwd = obj.getString("new_pwd");
                    record.newAuth = obj.getString("new_auth");
                } catch (JSONException e) {
                    record = null;
                }
                boolean saved = false;
                if (record != null) {
                    WifiAdmin.NodeMonitor nodes = wifiAdmin.nodes;
                    record.addTime = nodes.nowSeconds();
                    // A record with an empty BSSID is never stored, and the answer is "failed".
                    if (!TextUtils.isEmpty(record.bssid)) {
                        WifiAdmin.NodeMonitor.CfgNode node2 = nodes.findNodeByBssid(record.bssid);
                        String msg;
                        if (node2 != null) {
                            node2.newSsid = record.newSsid;
                            node2.newPwd = record.newPwd;
                            node2.newAuth = record.newAuth;
                            node2.addTime = record.addTime;
                            node2.resetState();
                            msg = "[dev] addCNode: node.update_node() ok!";
                        } else {
                            node2 = nodes.new CfgNode(record);
                            nodes.cfgNodes.add(node2);
                            // The appended node becomes lockedIndex, which showWifiOpSelect reads
                            // later.
                            nodes.lockedIndex = nodes.cfgNodes.indexOf(node2);
                            msg = "[dev] addCNode: addCNode_ex() ok!";
                        }
                        Log.v("DEV_DEBUG", msg);
                        // saveNodes runs after the in-memory change, and the network ids below are
                        // touched only when it returns true.
                        saved = nodes.saveNodes();
                        if (saved) {
                            // networkId goes back to -1, the value used throughout for no network.
                            node2.networkId = -1;
                            String bssid = record.bssid;
                            String old_ssid = record.oldSsid;
                            WifiConfiguration config;
                            int old_networkId;
                            // the old network counts only if it is current or we are on the device itself
                            if (!TextUtils.isEmpty(old_ssid) && (config = wifiAdmin.getConfigBySsid(old_ssid)) != null
                                    && (config.status == WifiConfiguration.Status.CURRENT || !TextUtils.isEmpty(bssid) && bssid.equals(wifiAdmin.getBssid()))) {
                                old_networkId = config.networkId;
                            } else {
                                old_networkId = -1;
                            }
                            node2.oldNetworkId = old_networkId;
                            // If no saved network matched, but the SSID changed and the phone is
                            // connected to this very BSSID, the current connection's network id is
                            // taken instead.
                            if (old_networkId == -1 && node2.ssidChanged && record.bssid.equals(wifiAdmin.getBssid())) {
                                node2.oldNetworkId = wifiAdmin.wifiManager.getConnectionInfo().getNetworkId();
                            }
                            Log.v("DEV_DEBUG", "[dev] addCNode: old_networkId=" + node2.oldNetworkId + ", networkId=" + node2.networkId + ", nodes_n=" + nodes.cfgNodes.size());
                        }
                    }
                }
                if (saved) {
                    return "ok";
                }
                return "failed";
            } else if ("device_to_reset".equals(name)) {
                // arg1 is the device BSSID and arg2 the SSID it will have after the reset. Both
                // are required for anything to change, yet "ok" is returned either way. The lock
                // start time is taken from nowSeconds.
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                if (!TextUtils.isEmpty(arg1) && !TextUtils.isEmpty(arg2)) {
                    nodes.lockedConnectFlag = true;
                    // reconnectPending is set here, whereas device_to_reboot clears it.
                    nodes.reconnectPending = true;
                    nodes.lockTime = nodes.nowSeconds();
                    nodes.lockExpire = 53L;
                    String bssid = nodes.lockedBssid = arg1.toLowerCase();
                    nodes.defaultSsid = arg2;
                    Log.v("DEV_DEBUG", "[dev] device_to_reset: locked_connect_bssid=" + nodes.lockedBssid + ", locked_default_ssid=" + nodes.defaultSsid);
                    WifiAdmin.NodeMonitor.CfgNode node = nodes.findNodeByBssid(bssid);
                    if (node != null) {
                        // after a reset the device comes back with its default credentials
                        Log.v("DEV_DEBUG", "[dev] device_to_reset: node != null");
                        node.newSsid = arg2;
                        node.newPwd = "12345678";
                        node.newAuth = "WPA2PSK";
                        node.networkId = -1;
                    }
                    // lockExpire is in seconds, so the ScanUpdateTask is posted with a delay of 53
                    // × 1000 = 53000 ms.
                    nodes.postTask(new ScanUpdateTask(nodes), nodes.lockExpire * 1000L);
                }
                return "ok";
            } else if ("device_to_reboot".equals(name)) {
                // Locks onto arg1's BSSID for 48 seconds, with no reconnect pending and no default
                // SSID change, and schedules a ScanUpdateTask 48000 ms later. An empty arg1
                // changes nothing but still answers "ok".
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                if (!TextUtils.isEmpty(arg1)) {
                    nodes.lockedConnectFlag = true;
                    nodes.reconnectPending = false;
                    nodes.lockTime = nodes.nowSeconds();
                    nodes.lockExpire = 48L;
                    nodes.lockedBssid = arg1.toLowerCase();
                    nodes.postTask(new ScanUpdateTask(nodes), nodes.lockExpire * 1000L);
                }
                return "ok";
            } else if ("not_get_ap_reply".equals(name)) {
                // Clears the flags and lock timing only while a lock is active, blanking the
                // default SSID too; lockedBssid itself is kept.
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                if (nodes.lockedConnectFlag) {
                    Log.v("DEV_DEBUG", "notify_not_get_ap_reply: need_wait_for_reconn_bssid = false");
                    nodes.lockedConnectFlag = false;
                    nodes.reconnectPending = false;
                    nodes.lockTime = 0L;
                    nodes.lockExpire = 0L;
                    if (!TextUtils.isEmpty(nodes.defaultSsid)) {
                        nodes.defaultSsid = "";
                    }
                }
                return "";
            } else if ("showWifiOpSelect".equals(name)) {
                // ChoiceDialog.showing keeps a second dialog from opening while one is on screen.
                if (!ChoiceDialog.showing) {
                    // The six labels are in a fixed order. The preselected entry below is 0 or 1,
                    // and the choice goes to SelectDialogListener with the node index and arg1.
                    String[] opStr = new String[]{
                            context.getString(R.string.apply_new_password),
                            context.getString(R.string.apply_old_password),
                            context.getString(R.string.reconnection_in_30_seconds),
                            context.getString(R.string.open_wifi_settings_to_view),
                            context.getString(R.string.input_wifi_password),
                            context.getString(R.string.skip_this_dialog)
                    };
                    WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                    // a lock past the end of the list is no node
                    int nodeIndex = nodes.lockedIndex < nodes.cfgNodes.size() ? nodes.lockedIndex : -1;
                    // The title is the failure text followed by the node's BSSID in brackets, or
                    // empty brackets when no node is locked.
                    StringBuilder builder = new StringBuilder().append(context.getString(R.string.wifi_connection_failed)).append("[");
                    String nodeBssid;
                    if (nodeIndex != -1 && nodeIndex < nodes.cfgNodes.size()) {
                        nodeBssid = nodes.cfgNodes.get(nodeIndex).bssid;
                    } else {
                        nodeBssid = "";
                    }
                    String title = builder.append(nodeBssid).append("]").toString();
                    // preselect the password the node does not use now
                    int sel = (nodeIndex != -1 && nodes.cfgNodes.get(nodeIndex).useNew) ? 0 : 1;
                    SelectDialogListener listener = new SelectDialogListener(this, nodeIndex, arg1);
                    Log.v("DEV_DEBUG", "[dev] defSel=" + sel);
                    new ChoiceDialog(context, opStr, title, sel, listener);
                } else {
                    Log.v("DEV_DEBUG", "SelectDialog: has shown already, return");
                }
                return "";
            } else if ("get_cfg_node_info".equals(name)) {
                // arg1 is the node index, arg2 the phone's current SSID and arg3 an optional flag.
                // "1" or "0" stores that choice in the node; any other number, or null, leaves it
                // to the rules below. The answer is JSON with the chosen ssid, auth and pwd and
                // the resolved useNew as 0 or 1, or "" for index -1 or one past the list.
                int index = Integer.parseInt(arg1);
                int use_new = -1;
                if (arg3 != null) {
                    use_new = Integer.parseInt(arg3);
                }
                String info = "";
                if (index != -1) {
                    WifiAdmin.NodeMonitor nodeMgr = this.wifiController.nodes;
                    Log.v("DEV_DEBUG", "getCfgNodeInfo: index=" + index + ", ssid=" + arg2 + ", use_new=" + use_new + ", nodes_n=" + nodeMgr.cfgNodes.size());
                    if (index < nodeMgr.cfgNodes.size()) {
                        WifiAdmin.NodeMonitor.CfgNode node2 = nodeMgr.cfgNodes.get(index);
                        boolean _use_new;
                        if (use_new == 1) {
                            _use_new = true;
                            node2.useNew = _use_new;
                        } else if (use_new == 0) {
                            _use_new = false;
                            node2.useNew = _use_new;
                        } else {
                            // no choice given: follow the SSID the phone is connected to
                            if (node2.ssidChanged && !TextUtils.isEmpty(arg2) && !"<unknown ssid>".equals(arg2)) {
                                // For example, with newSsid Home2, arg2 Home2 selects the new
                                // credentials and arg2 Home the old ones.
                                _use_new = arg2.equals(node2.newSsid);
                                node2.useNew = _use_new;
                            } else {
                                _use_new = node2.useNew;
                            }
                            use_new = _use_new ? 1 : 0;
                        }
                        String ssid = node2.newSsid;
                        String auth = node2.newAuth;
                        String pwd = node2.newPwd;
                        if (!_use_new) {
                            ssid = node2.oldSsid;
                            auth = node2.oldAuth;
                            pwd = node2.oldPwd;
                        }
                        // The stored values are placed between quotes as they are, and useNew is
                        // written as a bare number.
                        info = new StringBuilder().append("{\"ssid\":\"").append(ssid).append("\", \"auth\":\"").append(auth).append("\", \"pwd\":\"").append(pwd).append("\", \"useNew\":").append(use_new).append("}").toString();
                    }
                }
                return info;
            } else if ("check_if_ssid_scaned".equals(name)) {
                // Returns the lowercased BSSID of the first scan result whose SSID equals arg1, or
                // "" when none matches. A Hotspot is built from that result and only its bssid is
                // used.
                if (!TextUtils.isEmpty(arg1)) {
                    Log.v("DEV_DEBUG", "bssid_can_scaned_by_ssid: ssid=" + arg1);
                    List<ScanResult> results = this.wifiController.wifiManager.getScanResults();
                    int size = results.size();
                    for (int i = 0; i < size; i++) {
                        ScanResult result = results.get(i);
                        if (!TextUtils.isEmpty(result.SSID) && result.SSID.equals(arg1)) {
                            WifiAdmin.Hotspot entry = this.wifiController.new Hotspot(result.BSSID.toLowerCase(), result.SSID,
                                    WifiManager.calculateSignalLevel(result.level, 100));
                            return entry.bssid;
                        }
                    }
                    return "";
                }
                return "";
            } else if ("showNewSsidPrompt".equals(name)) {
                // Shows a rename dialog titled arg1, with the edit field prefilled by
                // nextVersionedName(arg2). The call returns before the user answers; the confirm
                // and cancel listeners get this bridge and deal with the outcome.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                EditText et = new EditText(this.context);
                et.setText(this.wifiController.nextVersionedName(arg2));
                builder.setTitle(arg1).setView(et).setPositiveButton(context.getString(R.string.ok), new RenameConfirmListener(this, et)).setNegativeButton(context.getString(R.string.cancel), new RenameCancelListener(this)).show();
                return "";
            } else if ("getNewSsidWhenExist".equals(name)) {
                // Returns WifiAdmin's suggested name for arg1 without showing anything.
                return this.wifiController.nextVersionedName(arg1);
            } else if ("setCurConnMode".equals(name)) {
                // "direct" locks onto arg2 as the BSSID, unchanged in case, and moves lockedIndex
                // to the node holding that BSSID when there is one. Any other mode clears
                // lockedBssid and leaves lockedIndex alone.
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                if ("direct".equals(arg1)) {
                    nodes.lockedBssid = arg2;
                    Log.v("DEV_DEBUG", "[dev] setCurConnMode: cur_conn_mode = CONN_MODE_DIRECT_CONNECT_AP, locked_connect_bssid=" + nodes.lockedBssid);
                    WifiAdmin.NodeMonitor.CfgNode node = nodes.findNodeByBssid(arg2);
                    if (node != null) {
                        int nodeIndex = nodes.cfgNodes.indexOf(node);
                        if (nodes.lockedIndex != nodeIndex) {
                            nodes.lockedIndex = nodeIndex;
                        }
                    }
                } else {
                    if (!"".equals(nodes.lockedBssid)) {
                        nodes.lockedBssid = "";
                    }
                    Log.v("DEV_DEBUG", "[dev] setCurConnMode: cur_conn_mode = CONN_MODE_WITH_OTHER_ROUTER, locked_connect_bssid=" + nodes.lockedBssid);
                }
                return "ok";
            } else if ("test_configuration_list".equals(name)) {
                // Logs every saved network and every configured node with passwords masked, then
                // returns an empty string.
                List<WifiConfiguration> list = this.wifiController.wifiManager.getConfiguredNetworks();
                int config_n = list.size();
                Log.v("DEV_DEBUG", "[dev] test_configuration_list: num=" + config_n);
                for (int i = 0; i < config_n; i++) {
                    WifiConfiguration config2 = list.get(i);
                    // Status.strings is indexed by the numeric status to give its name.
                    Log.v("DEV_DEBUG", i + ". ssid=" + config2.SSID + ", bssid=" + config2.BSSID + ", pwd=***, status=" + WifiConfiguration.Status.strings[config2.status] + ", networkId=" + config2.networkId + ", priority=" + config2.priority);
                }
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                int nodes_n = nodes.cfgNodes.size();
                Log.v("DEV_DEBUG", "[dev] test_cfg_list: jnum=" + nodes_n);
                if (nodes_n > 0) {
                    for (int i = 0; i < nodes_n; i++) {
                        WifiAdmin.NodeMonitor.CfgNode node = nodes.cfgNodes.get(i);
                        Log.v("DEV_DEBUG", i + ". bssid=" + node.bssid + ", new_ssid=" + node.newSsid + ", new_pwd=***, old_ssid=" + node.oldSsid + ", old_pwd=***, networkId=" + node.networkId + ", old_networkId=" + node.oldNetworkId);
                    }
                }
                return "";
            } else if ("set_cfg_node".equals(name)) {
                // arg1 is the node index, arg2 "0" for the old credentials or any other number for
                // the new, and arg3 the password. An unchanged password answers "ok" without
                // saving. A changed one is stored, the list saved, and networkId reset to -1 on
                // success. An empty password answers "failed".
                int index = Integer.parseInt(arg1);
                Log.v("DEV_DEBUG", "a_wifi[set_cfg_node]: arg1=" + arg1 + ", arg2=" + arg2 + ", arg3=***");
                boolean use_new = Integer.parseInt(arg2) == 0 ? false : true;
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                Log.v("DEV_DEBUG", "set_cfg_node: index=" + index + ", use_new=" + use_new + ", pwd=***");
                boolean done;
                if (!TextUtils.isEmpty(arg3)) {
                    WifiAdmin.NodeMonitor.CfgNode node = nodes.cfgNodes.get(index);
                    if (use_new) {
                        if (arg3.equals(node.newPwd)) {
                            done = true;
                        } else {
                            node.newPwd = arg3;
                            if (!nodes.saveNodes()) {
                                done = false;
                            } else {
                                node.networkId = -1;
                                done = true;
                            }
                        }
                    } else if (arg3.equals(node.oldPwd)) {
                        done = true;
                    } else {
                        node.oldPwd = arg3;
                        if (!nodes.saveNodes()) {
                            done = false;
                        } else {
                            node.networkId = -1;
                            done = true;
                        }
                    }
                } else {
                    done = false;
                }
                if (done) {
                    return "ok";
                }
                return "failed";
            } else if ("check_new_ssid_exist".equals(name)) {
                // Inspects saved networks named arg1 and remembers arg1 and the current network id
                // in netChecker for remove_the_ssid. It answers ssid_null for an empty name and
                // not_exist when no match was counted. It answers cannot_delete at the first match
                // that fails the rule, or can_delete when every match passes.
                WifiAdmin.NetworkChecker checker = this.wifiController.netChecker;
                List<WifiConfiguration> configs = this.wifiController.wifiManager.getConfiguredNetworks();
                String status;
                if (TextUtils.isEmpty(arg1)) {
                    status = "ssid_null";
                } else {
                    checker.lastSsid = arg1;
                    checker.lastNetworkId = -1;
                    // The current connection's id is preferred; when that is -1,
                    // NodeMonitor.pendingNetworkId is used if it is set.
                    if (this.wifiController.wifiManager.getConnectionInfo() != null) {
                        checker.lastNetworkId = this.wifiController.wifiManager.getConnectionInfo().getNetworkId();
                    }
                    if (checker.lastNetworkId == -1) {
                        int lastNetworkId = this.wifiController.nodes.pendingNetworkId;
                        if (lastNetworkId != -1) {
                            checker.lastNetworkId = lastNetworkId;
                        }
                    }
                    int found = 0;
                    // With no known current id, no saved network is examined and the answer is
                    // not_exist.
                    if (checker.lastNetworkId != -1) {
                        // Saved SSIDs carry surrounding double quotes, so MyNet is compared as
                        // "MyNet".
                        String quotedSsid = "\"" + arg1 + "\"";
                        Log.v("DEV_DEBUG", "[dev] check_new_ssid_exist: cur_networkId=" + checker.lastNetworkId + ", ssid=" + this.wifiController.getSsidById(checker.lastNetworkId));
                        for (WifiConfiguration config : configs) {
                            if (quotedSsid.equals(config.SSID)) {
                                // a match can be deleted only if it is editable and not the network in use
                                if (this.wifiController.wifiManager.updateNetwork(config) != -1 && (checker.lastNetworkId != config.networkId
                                        || !TextUtils.isEmpty(arg2) && arg2.equals(this.wifiController.getBssid()))) {
                                    found++;
                                    continue;
                                }
                                return "cannot_delete";
                            }
                        }
                    } else {
                        Log.v("DEV_DEBUG", "[dev] check_new_ssid_exist: cur_networkId == -1");
                    }
                    status = found == 0 ? "not_exist" : "can_delete";
                }
                return status;
            } else if ("remove_the_ssid".equals(name)) {
                // Deletes each saved network with the SSID remembered by check_new_ssid_exist,
                // skipping the one recorded as current, and then forgets the SSID. It answers
                // "null" when nothing is remembered. It answers "failed" at the first removal that
                // fails, keeping the SSID remembered.
                WifiAdmin.NetworkChecker checker = this.wifiController.netChecker;
                if (!TextUtils.isEmpty(checker.lastSsid)) {
                    List<WifiConfiguration> configs = this.wifiController.wifiManager.getConfiguredNetworks();
                    String quotedSsid = "\"" + checker.lastSsid + "\"";
                    Log.v("DEV_DEBUG", "[dev] remove_the_ssid_conf: cur_networkId=" + checker.lastNetworkId + "(" + this.wifiController.getSsidById(checker.lastNetworkId) + "), the_ssid=" + checker.lastSsid);
                    for (WifiConfiguration config : configs) {
                        if (checker.lastNetworkId != config.networkId && quotedSsid.equals(config.SSID)
                                && !this.wifiController.wifiManager.removeNetwork(config.networkId)) {
                            return "failed";
                        }
                    }
                    checker.lastSsid = null;
                    return "ok";
                }
                return "null";
            } else if ("get_locked_bssid".equals(name)) {
                WifiAdmin.NodeMonitor nodes = this.wifiController.nodes;
                Log.v("DEV_DEBUG", "[dev] get_locked_bssid: return " + nodes.lockedBssid);
                String lockedBssid = nodes.lockedBssid;
                // A null lockedBssid is turned into an empty string for the page.
                return lockedBssid != null ? lockedBssid : "";
            } else if ("check_if_conn_locked_bssid".equals(name)) {
                // Stores arg1 as WifiAdmin's callback name, or null when it is empty, then
                // refreshes the scan list. clear_js_callback below resets it.
                this.wifiController.jsCallback = TextUtils.isEmpty(arg1) ? null : arg1;
                this.wifiController.nodes.updateScanList(false);
                return "";
            } else if ("clear_js_callback".equals(name)) {
                this.wifiController.jsCallback = null;
                return "";
            } else if ("scanWifi".equals(name)) {
                // arg2 is a minimum signal percentage: empty means 10 and negatives are raised to
                // 0, so "-5" becomes 0 and "40" stays 40. The scan runs as a background job that
                // reports to the callback arg1.
                if (this.taskDispatcher != null) {
                    int minPercent;
                    if (TextUtils.isEmpty(arg2)) {
                        minPercent = 10;
                    } else {
                        int value = Integer.parseInt(arg2);
                        if (value < 0) {
                            minPercent = 0;
                        } else {
                            minPercent = value;
                        }
                    }
                    bundle = new Bundle();
                    bundle.putInt("minPercent", minPercent);
                    bundle.putInt("cmd", 30);
                    bundle.putString("callback", arg1);
                    bundle.putBoolean("background", true);
                    this.taskDispatcher.runCommand(bundle);
                }
                return "";
            } else if ("getScanResults".equals(name)) {
                String jsonStr;
                int minPercent;
                if (TextUtils.isEmpty(arg2)) {
                    minPercent = 10;
                } else {
                    int value = Integer.parseInt(arg2);
                    if (value < 0) {
                        minPercent = 0;
                    } else {
                        minPercent = value;
                    }
                }
                // Same minPercent rule as scanWifi, but the list is built synchronously by
                // WifiAdmin; the empty second argument is passed through to makeWifiListJson.
                jsonStr = this.wifiController.makeWifiListJson(minPercent, "");
                return jsonStr;
            } else if ("getWifiStatus".equals(name)) {
                // Maps the WifiManager state to a name, refining enabled to WIFI_STATE_CONNECTED
                // when checkConnection(false) returns true.
                switch (this.wifiController.wifiManager.getWifiState()) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        return "WIFI_STATE_DISABLING";
                    case WifiManager.WIFI_STATE_DISABLED:
                        return "WIFI_STATE_DISABLED";
                    case WifiManager.WIFI_STATE_ENABLING:
                        return "WIFI_STATE_ENABLING";
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (this.wifiController.checkConnection(false)) {
                            return "WIFI_STATE_CONNECTED";
                        }
                        return "WIFI_STATE_ENABLED";
                    default:
                        return "WIFI_STATE_UNKNOWN";
                }
            } else if ("testWifiPassword".equals(name)) {
                Log.v("DEV_DEBUG", "[dev] a_wifi testWifiPassword: ssid=" + arg1 + ", pwd=***, sec1=" + arg3);
                return this.wifiController.testWifiPassword(arg1, arg2, arg3);
            } else if ("openWifi".equals(name)) {
                // openWifi is queued on the runner as command 37, while closeWifi below switches
                // Wi-Fi off directly and does nothing when it is already off.
                bundle = new Bundle();
                bundle.putInt("cmd", 37);
                bundle.putBoolean("background", true);
                this.taskDispatcher.runCommand(bundle);
                return "";
            } else if ("closeWifi".equals(name)) {
                if (this.wifiController.wifiManager.isWifiEnabled()) {
                    this.wifiController.wifiManager.setWifiEnabled(false);
                    return "";
                }
                return "";
            } else if ("check_the_config".equals(name)) {
                // Delegates to WifiAdmin.queryNetwork with both arguments and returns its text
                // unchanged.
                return this.wifiController.queryNetwork(arg1, arg2);
            } else {
                return "";
            }
        }
    }

    /**
     * Queues a foreground request job carrying url, params and callback. If the runner refuses it,
     * the callback is given "400 bad request" at once. The response never comes back through this
     * method, which always returns an empty string.
     */
    public final String httpCall(String url, String params, String callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", 39);
        bundle.putString("url", url);
        bundle.putString("params", params);
        bundle.putString("callback", callback);
        bundle.putBoolean("background", false);
        if (this.taskDispatcher.runCommand(bundle) == -1) {
            WebViewHost.evaluateJs(callback, "400 bad request");
        }
        return "";
    }
}
