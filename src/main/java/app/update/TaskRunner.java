package app.update;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.soltavex.vcc.App;
import com.soltavex.vcc.MainActivity;
import com.soltavex.vcc.R;
import com.soltavex.vcc.iotjni.MyNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRunner {
    public static TaskRunner instance = null;
    public static MyNative nativeLib = null;
    public static WifiAdmin wifi = null;
    public final Context context;
    public final ProgressUi ui;
    public final ConfigStore configStore;
    public BackgroundTask[] tasks = null;
    // a_audio's two sounds, made by its first command and kept for the later ones
    public MediaPlayer audio1 = null;
    public MediaPlayer audio2 = null;

    public class ProgressUi {
        public LoadingDialog progressDialog = null;
        public Context context = null;
        public boolean visible = false;
        public boolean progressMode = false;
        public boolean cancelable = false;
        public String title = null;

        public ProgressUi(Context context) {
            this.context = context;
        }

        public void updateProgress(int progress) {
            if (this.visible && this.progressMode && this.progressDialog != null && this.progressDialog.isShowing()) {
                LoadingDialog dialog = this.progressDialog;
                if (dialog.progressMode && dialog.messageView != null && progress > 0) {
                    int total = dialog.total;
                    if (total == 0) {
                        dialog.total = total;
                    }
                    String percent = String.format("%2d%%", (int) (progress * 100.0 / dialog.total));
                    dialog.messageView.setText(percent);
                }
            }
        }

        public void showDialog(String message, String title, boolean cancelable) {
            if (((MainActivity) this.context).isFinishing()) {
                this.context = WebViewHost.activeWebView.getContext();
                if (((MainActivity) this.context).isFinishing()) {
                    Log.v("APP_DEBUG", "showDialog: isFinishing ...");
                    return;
                }
            }
            this.visible = true;
            this.cancelable = cancelable;
            if ("progress".equals(message)) {
                this.progressMode = true;
            } else {
                this.progressMode = false;
            }
            if (this.progressDialog == null) {
                this.progressDialog = new LoadingDialog(this.context, R.style.CustomDialog);
            }
            this.progressDialog.setTitle("");
            if (this.progressMode) {
                this.title = title;
                if (title == null) {
                    this.title = this.context.getString(R.string.process_title);
                }
                String message_full = String.valueOf(this.title) + this.context.getString(R.string.process_wait2);
                this.progressDialog.setMessage(message_full);
                this.progressDialog.progressMode = true;
            } else {
                TextView progressText = this.progressDialog.messageView;
                if (progressText != null) {
                    progressText.setText("");
                }
                this.progressDialog.progressMode = false;
            }
            new Handler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (ProgressUi.this.visible) {
                        try {
                            ProgressUi.this.progressDialog.show();
                            return;
                        } catch (Exception e) {
                            Log.v("APP_DEBUG", "pdialog.show() exception.");
                            ProgressUi.this.visible = false;
                            return;
                        }
                    }
                    Log.v("APP_DEBUG", "bShowDlg=false, pdialog.show() not execute.");
                }
            }, 100L);
        }

        public void hideDialog() {
            Log.v("APP_DEBUG", "hideDialog ......");
            if (this.progressDialog != null) {
                Activity activity = this.progressDialog.getOwnerActivity();
                if (activity != null && !activity.isFinishing()) {
                    this.progressDialog.dismiss();
                    Log.v("APP_DEBUG", "ProgressDialog.dismiss()");
                }
            }
            if (this.visible) {
                this.visible = false;
            }
        }
    }

    public TaskRunner(Context context, Handler handler) {
        this.tasks = new BackgroundTask[2];
        this.context = context;
        this.configStore = ConfigStore.getInstance();
        wifi = WifiAdmin.getInstance(context);
        this.ui = new ProgressUi(context);
        if (nativeLib == null) {
            nativeLib = new MyNative();
        }
        wifi.getMacAddress();
    }

    public int runCommand(Bundle data) {
        if (data == null) {
            return -1;
        }
        int cmd = data.getInt("cmd");
        boolean bBackground = data.getBoolean("background");
        Log.v("APP_DEBUG", "cmd[" + data.getInt("cmd") + "] bBackground=" + bBackground);
        // first free slot; a foreground task may only take the first slot while the progress dialog is shown
        int slot = 0;
        while (slot < 2 && this.tasks[slot] != null && this.tasks[slot].getStatus() != AsyncTask.Status.FINISHED) {
            slot++;
        }
        if (slot > 0 && this.ui.visible && !bBackground) {
            Log.v("APP_DEBUG", "-------------------------------------");
            Log.v("APP_DEBUG", "Can not two show progress dlg task.");
            Log.v("APP_DEBUG", "-------------------------------------");
            slot = -1;
        } else if (slot >= 2) {
            slot = -1;
        }
        if (-1 == slot) {
            Log.v("APP_DEBUG", "Has task already runed.");
            return -1;
        }
        Log.v("APP_DEBUG", "doTask tasks i = " + slot);
        BackgroundTask task = new BackgroundTask(this.context);
        this.tasks[slot] = task;
        if (cmd == 0 || cmd == 1 || cmd == 2) {
            this.ui.showDialog("progress", null, true);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        return slot;
    }

    public class BackgroundTask extends AsyncTask<Bundle, Bundle, String> {
        public Context context = null;
        public int totalBytes = 100;
        public int lastMax = 100;
        public int currentProgress = 0;
        public int lastReported = 0;
        public int commandId = 0;
        public String callbackName = "";

        public BackgroundTask(Context context) {
            this.context = context;
        }

        @Override // android.os.AsyncTask
        public void onPreExecute() {
            this.currentProgress = 0;
            this.lastReported = 0;
            this.lastMax = 0;
            Log.v("APP_DEBUG", "onPreExecute ...");
        }

        @Override
        public String doInBackground(Bundle... params) {
            if (!isCancelled()) {
                Bundle bundle = params[0];
                this.commandId = bundle.getInt("cmd");
                this.callbackName = bundle.getString("callback");
                switch (this.commandId) {
                    case 0:
                        return doDownloadString(bundle.getString("url"));
                    case 1:
                        String versionJs = doDownloadString("http://update.example/vcc/app/version.js");
                        if (!TextUtils.isEmpty(versionJs)) {
                            String versionJson = versionJs.substring(Math.min(17, versionJs.length()));
                            ConfigStore.VersionInfo versionInfo = null;
                            try {
                                JSONObject object = new JSONObject(versionJson);
                                versionInfo = TaskRunner.this.configStore.new VersionInfo();
                                versionInfo.versionNo = object.getLong("version_no");
                                object.optString("version_txt");
                                object.optString("version_desp");
                                object.optString("version_size");
                            } catch (JSONException e) {
                                ErrorInfo parseError = TaskRunner.this.configStore.errorInfo;
                                parseError.type = 8;
                                parseError.code = 106;
                                parseError.detail = versionJson;
                            }
                            if (versionInfo == null) {
                                return "failed";
                            } else if (versionInfo.versionNo <= 210814) {
                                return "lasted";
                            } else if (versionInfo.versionNo > ConfigStore.buildVersion) {
                                ConfigStore.buildVersion = versionInfo.versionNo;
                                if (this.callbackName == null) {
                                    return "justed";
                                }
                            }
                            return versionJson;
                        }
                        return "failed";
                    case 2:
                        if (ConfigStore.isExternalMounted()) {
                            doDownloadFile(bundle.getString("apk_url"), bundle.getString("apk_filename"));
                        }
                        return "";
                    case 3:
                        if (TaskRunner.this.audio1 == null) {
                            TaskRunner.this.audio1 = MediaPlayer.create(this.context, R.raw.audio1);
                            TaskRunner.this.audio2 = MediaPlayer.create(this.context, R.raw.audio2);
                        }
                        if (TaskRunner.this.audio1 != null) {
                            TaskRunner.this.audio1.start();
                        }
                        return "";
                    case 4:
                        if (TaskRunner.this.audio2 != null) {
                            TaskRunner.this.audio2.start();
                        }
                        return "";
                    case 5:
                        if (TaskRunner.this.audio1 != null && TaskRunner.this.audio1.isPlaying()) {
                            TaskRunner.this.audio1.pause();
                        }
                        return "";
                    case 17:
                        return TaskRunner.nativeLib.stopSmartConnection();
                    case 18:
                        return TaskRunner.nativeLib.stopScan();
                    case 22:
                    case 23:
                        return TaskRunner.nativeLib.setLed(bundle.getInt("id"), this.commandId == 22);
                    case 30:
                        return doGetMasterWifiList(bundle.getInt("minPercent"));
                    case 31:
                        Log.v("APP_DEBUG", "RunTask CMD_DO_MT7681 ssid=" + bundle.getString("ssid") + ", mac=" + bundle.getString("mac"));
                        return TaskRunner.nativeLib.smartConnection(bundle.getString("ssid"), bundle.getString("pass"),
                                bundle.getString("mac"), bundle.getString("nodesJsonStr"));
                    case 34:
                        Log.v("APP_DEBUG", "RunTask CMD_DO_X_ClassifyToProc [vnet] do_x_classifyToProc");
                        String jsonStr = bundle.getString("jsonStr");
                        Log.v("APP_DEBUG", "do_classifyToProc: jsonStr=" + jsonStr);
                        String result = TaskRunner.nativeLib.classifyToProc(jsonStr);
                        Log.v("APP_DEBUG", "do_classifyToProc: result_str=" + result);
                        return result;
                    case 35:
                        Log.v("APP_DEBUG", "RunTask CMD_DO_X_ClassifyToProc [v2net] do_x_notifyUserRequest");
                        return TaskRunner.nativeLib.notifyUserRequest(bundle.getString("jsonStr"));
                    case 36:
                        FtpHelper mFtpClient = new FtpHelper();
                        try {
                            if (mFtpClient.login("ftp.example", this.context.getString(R.string.ftp_user),
                                    this.context.getString(R.string.ftp_password))) {
                                char[] char_data = new char[2048];
                                InputStream ins = mFtpClient.retrieveStream("versionNew.txt");
                                if (ins != null) {
                                    Arrays.fill(char_data, (char) 0);
                                    String str = "";
                                    int ln = 0;
                                    String old_str = bundle.getString("args");
                                    while (true) {
                                        int i = ins.read();
                                        if (i == -1 || ln >= 2048) {
                                            break;
                                        }
                                        if (i != 13 && i != 10) {
                                            int _ch = i;
                                            // printable ASCII is stored mirrored in the file
                                            if (i >= 32 && i <= 126) {
                                                _ch = (126 - i) + 32;
                                            }
                                            char_data[ln] = (char) _ch;
                                            ln++;
                                            continue;
                                        }
                                        if (ln > 0) {
                                            String curr_str = new String(char_data, 0, ln);
                                            str = TaskRunner.nativeLib.checkUpgradeVString(curr_str, old_str);
                                            // a line the engine does not answer is skipped like any other
                                            if (!TextUtils.isEmpty(str)) {
                                                if (str.indexOf("new_sw") > 0 || str.indexOf("check_over") > 0) {
                                                    break;
                                                }
                                                str = "";
                                            }
                                        }
                                        Arrays.fill(char_data, '\u0000');
                                        ln = 0;
                                        if (i == 13) {
                                            ins.read();
                                        }
                                    }
                                    mFtpClient.disconnect(ins);
                                    String m = str;
                                    if (TextUtils.isEmpty(m)) {
                                        m = "{\"state\":7}";
                                    }
                                    return m;
                                }
                                return "{\"state\":7}";
                            }
                            return "{\"state\":1}";
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("APP_DEBUG", "LOG_TAG: [Failure]" + e);
                            return "{\"state\":2}";
                        } finally {
                            try {
                                mFtpClient.client.disconnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    case 37:
                        TaskRunner.wifi.openWifi();
                        return "";
                    case 38:
                        String bssid;
                        if (TaskRunner.wifi.requestLocationPermission()) {
                            WifiInfo connectionInfo = TaskRunner.wifi.wifiManager.getConnectionInfo();
                            TaskRunner.wifi.connInfo = connectionInfo;
                            bssid = connectionInfo != null ? connectionInfo.getBSSID() : "";
                        } else {
                            TaskRunner.wifi.wifiAction = 3;
                            bssid = "";
                        }
                        if (bssid != null) {
                            bssid.toLowerCase();
                        }
                        return "";
                    case 39:
                        String path_url = bundle.getString("url");
                        String post_params = bundle.getString("params");
                        this.callbackName = bundle.getString("callback");
                        String result_str = "";
                        HttpURLConnection connection = null;
                        Log.v("APP_DEBUG", "miniac_ajax: pathUrl=" + path_url + ", params=" + post_params + ", callback=" + this.callbackName);
                        try {
                            URL post_url = new URL(path_url);
                            connection = (HttpURLConnection) post_url.openConnection();
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            connection.setUseCaches(false);
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(3000);
                            byte[] mydata = post_params.getBytes("utf8");
                            connection.setRequestProperty("Content-length", Integer.toString(mydata.length));
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            connection.setRequestProperty("Charset", "UTF-8");
                            connection.connect();
                            OutputStream outStream = connection.getOutputStream();
                            outStream.write(mydata);
                            outStream.flush();
                            outStream.close();
                            int respCode = connection.getResponseCode();
                            Log.v("APP_DEBUG", "miniac_ajax: responseCode=" + respCode);
                            if (HttpURLConnection.HTTP_OK == respCode) {
                                StringBuffer sb = new StringBuffer();
                                BufferedReader bin = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf8"));
                                while (true) {
                                    String line = bin.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    sb.append(line);
                                }
                                bin.close();
                                result_str = "200 " + sb.toString();
                            } else {
                                result_str = Integer.toString(respCode);
                            }
                            Log.v("APP_DEBUG", "miniac_ajax: result_str=" + result_str);
                        } catch (Exception e2) {
                            Log.v("APP_DEBUG", "miniac_ajax: [Exception]" + e2.getMessage() + ", " + e2.getStackTrace().toString());
                            e2.printStackTrace();
                            result_str = "412";
                            Log.v("APP_DEBUG", "miniac_ajax 11");
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        return result_str;
                    default:
                        return null;
                }
            }
            return null;
        }

        private String doGetMasterWifiList(int minPercent) {
            String mac_prefix = "";
            if ("hotspots_pop".equals(this.callbackName)) {
                mac_prefix = "00:17:13:";
            }
            TaskRunner.wifi.wifiAction = 2;
            if (!TaskRunner.wifi.requestLocationPermission()) {
                return "";
            }
            if (!TaskRunner.wifi.wifiManager.isWifiEnabled()) {
                return "";
            }
            TaskRunner.wifi.lastActionTime = TaskRunner.wifi.nodes.nowSeconds();
            TaskRunner.wifi.startScan();
            return TaskRunner.wifi.makeWifiListJson(minPercent, mac_prefix);
        }

        public final String doDownloadString(String urlString) {
            if (!MainActivity.activeController.isNetworkAvailable()) {
                return "";
            }
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(3000);
                connection.connect();
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    BufferedReader inStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    Bundle data = new Bundle();
                    int contentSize = connection.getContentLength();
                    this.totalBytes = contentSize;
                    this.currentProgress = 0;
                    data.putInt("PROCESS_MAX", contentSize);
                    data.putInt("PROCESS_CURRECT", this.currentProgress);
                    Log.v("APP_DEBUG", "doDownloadUrl.publishProgress(" + this.totalBytes + ", " + this.currentProgress + ")");
                    publishProgress(new Bundle(data));
                    StringBuilder response = new StringBuilder();
                    while (true) {
                        String str_data = inStream.readLine();
                        if (str_data == null || isCancelled()) {
                            break;
                        }
                        response.append(str_data);
                        this.currentProgress += str_data.length();
                        data.putInt("PROCESS_MAX", this.totalBytes);
                        data.putInt("PROCESS_CURRECT", this.currentProgress);
                        Log.v("APP_DEBUG", "doDownloadUrl.publishProgress(" + this.currentProgress + ")");
                        publishProgress(new Bundle(data));
                    }
                    inStream.close();
                    return response.toString();
                }
                connection.disconnect();
                return "";
            } catch (Exception e) {
                ErrorInfo errorInfo = App.instance.errorInfo;
                errorInfo.type = 10;
                errorInfo.code = 202;
                errorInfo.detail = urlString;
                return "";
            }
        }

        private void doDownloadFile(String urlString, String saveFile) {
            boolean bNeedInstall = false;
            try {
                if (ConfigStore.isExternalMounted()) {
                    File localApk = new File(saveFile);
                    if (!localApk.exists()) {
                        URL url = new URL(urlString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        int contentSize = connection.getContentLength();
                        Bundle data = new Bundle();
                        this.totalBytes = contentSize;
                        this.currentProgress = 0;
                        data.putInt("PROCESS_MAX", contentSize);
                        data.putInt("PROCESS_CURRECT", this.currentProgress);
                        Log.v("APP_DEBUG", "doDownloadFile.publishProgress(" + this.totalBytes + ", " + this.currentProgress + ")");
                        publishProgress(new Bundle(data));
                        InputStream ins = connection.getInputStream();
                        FileOutputStream fos = new FileOutputStream(localApk);
                        try {
                            byte[] buf = new byte[2048];
                            int progressCount = 0;
                            while (true) {
                                int ch = ins.read(buf);
                                if (ch > 0) {
                                    progressCount += ch;
                                    data.putInt("PROCESS_MAX", this.totalBytes);
                                    data.putInt("PROCESS_CURRECT", progressCount);
                                    publishProgress(new Bundle(data));
                                    fos.write(buf, 0, ch);
                                }
                                // with no length announced the file ends with the stream
                                if (ch == -1 || isCancelled() || (this.totalBytes > 0 && progressCount >= this.totalBytes)) {
                                    break;
                                }
                            }
                            if (progressCount < this.totalBytes) {
                                throw new IOException("download ended at " + progressCount + " of " + this.totalBytes + " bytes");
                            }
                        } finally {
                            fos.close();
                            ins.close();
                            connection.disconnect();
                        }
                    }
                    bNeedInstall = true;
                }
            } catch (Exception e) {
                ErrorInfo errorInfo = App.instance.errorInfo;
                errorInfo.type = 10;
                errorInfo.code = 201;
                errorInfo.detail = urlString;
                // a partial file is not kept to be installed later
                new File(saveFile).delete();
            }
            if (bNeedInstall) {
                ApkInstaller.installApk(this.context, new File(saveFile));
            }
        }

        @Override
        public void onProgressUpdate(Bundle... progress) {
            if (!isCancelled()) {
                Bundle bundle = progress[0];
                int iMax = bundle.getInt("PROCESS_MAX");
                int iProcess = bundle.getInt("PROCESS_CURRECT");
                if (iMax > 0 && this.lastMax != iMax) {
                    LoadingDialog dialog = TaskRunner.this.ui.progressDialog;
                    if (dialog != null) {
                        dialog.total = iMax;
                    }
                    this.lastMax = iMax;
                    TaskRunner.this.ui.updateProgress(0);
                    this.lastReported = 0;
                    Log.v("APP_DEBUG", "ProgressDialog.setMax(" + iMax + ")");
                } else if (iMax > 0 && iProcess > this.lastReported) {
                    TaskRunner.this.ui.updateProgress(iProcess);
                    this.lastReported = iProcess;
                }
            }
        }

        @Override
        public void onCancelled(String result) {
            TaskRunner.this.ui.hideDialog();
            onCancelled();
        }

        @Override
        public void onPostExecute(String result) {
            Log.v("APP_DEBUG", "onPostExecute ...");
            if (TaskRunner.this.ui.cancelable) {
                Log.v("APP_DEBUG", "onPostExecute to 'mUi.hideDialog()'");
                TaskRunner.this.ui.hideDialog();
            }
            if (!TextUtils.isEmpty(this.callbackName)) {
                if (this.callbackName.startsWith("TAG:")) {
                    String tag_name = this.callbackName.substring(4);
                    ErrorInfo errorInfo = App.instance.errorInfo;
                    if ("addNewVccMessage".equals(tag_name)) {
                        if (!"lasted".equals(result) && !"justed".equals(result)) {
                            if (!TaskRunner.this.configStore.checkUpdateResult("newVcc", result)) {
                                if (errorInfo.code != 0 && errorInfo.code != 202) {
                                    ((MainActivity) this.context).runOnUiThread(new MessageToastRunnable(this, errorInfo));
                                }
                            } else if (!"failed".equals(result)) {
                                WebViewHost.evaluateJs("", "if (typeof(SSTORE) != 'undefined') SSTORE.setItem('vcc_lasted_version', " + JSONObject.quote(result) + ")");
                                Log.v("APP_DEBUG", "Set SSTORE.vcc_lasted_version=" + result);
                            }
                        }
                    } else if ("addNewNodeMessage".equals(tag_name)) {
                        if (!TaskRunner.this.configStore.checkUpdateResult("newNode", result) && errorInfo.code != 0) {
                            ((MainActivity) this.context).runOnUiThread(new NodeToastRunnable(this, errorInfo));
                        }
                    }
                } else {
                    WebViewHost.evaluateJs(this.callbackName, result);
                }
            }
            Log.v("APP_DEBUG", "onPostExecute over ...");
        }
    }
}
