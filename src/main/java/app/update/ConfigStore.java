/*
 * Loads and saves the app's JSON settings files under baseDir/json and sets up file logging. The
 * constructor fixes the static baseDir, parses sys.json into an AccountConfig, then picks a log
 * directory, a log file and a FileLog sink. JSON reads go through readJsonFile, which first
 * creates a missing file from createDefaultJsonFile's defaults, and JSON writes go through
 * writeJsonFile, which replaces the whole file. Failures are reported by setting type, code and
 * detail on the ErrorInfo shared with App and returning false or "", or by leaving config null.
 * Every path depends on baseDir, so the constructor must run before any other method.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.soltavex.vcc.App;
import com.soltavex.vcc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore
{
	/**
	 * The constructor does not assign this; getInstance returns null until something stores an
	 * instance here.
	 */
	public static ConfigStore instance = null;
    public final Context context;
    /**
     * Same object as App.instance.errorInfo, so codes set here are visible to the rest of the app;
     * no method here resets it, so a code stays until overwritten.
     */
    public ErrorInfo errorInfo;
    /**
     * Cached result of getLocaleTag; while it is null, createDefaultJsonFile picks the non-zhcn
     * link for the messages file.
     */
    public String locale = null;
    /**
     * Left null when the directories cannot be created, sys.json reads as empty, or parsing
     * throws; bindPhoneMac and getPhoneJson read it, so they assume the constructor succeeded.
     */
    public AccountConfig config = null;
    public static long buildVersion = 210814L;
    /**
     * Root of every JSON path (baseDir/json/name.json); being static, the most recently
     * constructed instance decides it for all.
     */
    public static String baseDir = null;
    /**
     * True for a debuggable build; copied into FileLog.debug, where it selects a sink that also
     * writes to logcat.
     */
    public static boolean debugEnabled = false;
    
    public static class Record
    {
        public String newAuth;
        public String newPwd;
        public String oldSsid;
        public String oldPwd;
        public String oldAuth;
        public String newSsid;
        public String bssid;
        public long addTime;
        
        public Record()
        {
        }
    }
    
    public class VersionInfo
    {
        public long versionNo;
        
        public VersionInfo()
        {
            versionNo = 0L;
        }
    }
    
    /**
     * In-memory copy of the sys.json fields: the constructor fills it, bindPhoneMac updates
     * phoneMac and getPhoneJson serializes it. As an inner class, each instance belongs to a
     * ConfigStore.
     */
    public class AccountConfig
    {
        public int vid;
        public int vidExpireTime;
        public String boundPhoneNumber;
        public String phoneMac;
        public String loginPassword;
        public String vidAuthkey;
        public int templateIndex;
        public int question1Index;
        public String question1Answer;
        public int question2Index;
        public String question2Answer;
        public int question3Index;
        public String question3Answer;
        
        /**
         * Defaults match createDefaultJsonFile's sys values, except loginPassword, which stays
         * null until the constructor reads sys.json.
         */
        public AccountConfig()
        {
            vid = 0;
            vidExpireTime = 0;
            boundPhoneNumber = "";
            phoneMac = "";
            vidAuthkey = "000000000000000000000000000000000000";
            question1Index = 0;
            question1Answer = "";
            question2Index = 0;
            question2Answer = "";
            question3Index = 0;
            question3Answer = "";
        }
    }
    
    public static final class Unscrambler
    {
        // Subtracts key characters from each character of the stored password.
        public static String decode(String source)
        {
            // The key index is i / length, so with this 24-character key, characters 0 to 23 all
            // shift by the first key character and 24 to 47 by the second; input of 576 or more
            // characters runs past the key and throws, which the constructor records as 9/108.
            final char[] array = "ysydysrzjlcxhxsxwbxqtwsc".toCharArray();
            final int length = array.length;
            final char[] charArray = source.toCharArray();
            for (int length2 = charArray.length, i = 0; i < length2; ++i) {
                charArray[i] -= array[i / length];
            }
            return new String(charArray);
        }
    }
    
    /**
     * baseDir is assigned first because readJsonFile, createDefaultJsonFile and writeJsonFile all
     * build their paths from it.
     */
    public ConfigStore(final String dir, final Context context) {
        ConfigStore.baseDir = dir;
        this.context = context;
        this.errorInfo = App.instance.errorInfo;
        boolean isDebuggable;
        try {
            // 0x2 is ApplicationInfo.FLAG_DEBUGGABLE; any failure reading the flags counts as a
            // non-debug build.
            isDebuggable = (context.getApplicationInfo().flags & 0x2) != 0x0;
        }
        catch (Exception ex) {
            isDebuggable = false;
        }
        ConfigStore.debugEnabled = isDebuggable;
        final File file = new File(dir + "/json/");
        boolean dirsReady = true;
        // Both the json directory and the public Downloads directory must exist before sys.json is
        // read; if either cannot be created, config stays null and no error code is set.
        if (!file.exists()) {
            dirsReady = file.mkdirs();
        }
        if (dirsReady) {
            // Downloads is the directory getUpdateApkPath and getVccApkPath point into.
            final String string = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
            final File file2 = new File(string);
            if (!file2.exists()) {
                dirsReady = file2.mkdir();
            }
        }
        if (dirsReady) {
            // readJsonFile creates sys.json with defaults when it is absent, so an empty result
            // here means creating or reading the file failed.
            final String sysJson = this.readJsonFile("sys");
            this.config = new AccountConfig();
            if (sysJson.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(sysJson);
                    // Missing required keys: rewrite the defaults and parse them instead
                    if ((!jsonObject.has("vid") || !jsonObject.has("template_index") || !jsonObject.has("question1_index"))
                            && this.createDefaultJsonFile("sys")) {
                        // Re-read straight from disk; if rewriting the defaults failed, the old
                        // object is kept and the check below skips every field.
                        jsonObject = new JSONObject(this.readFileText(ConfigStore.baseDir + "/json/sys.json"));
                    }
                    // Keys read with getInt, such as vid_expire_time, question2_index and
                    // question3_index, throw when absent, so a file holding only the three checked
                    // keys still ends in the JSONException branch.
                    if (jsonObject.has("template_index") && jsonObject.has("vid") && jsonObject.has("question1_index")) {
                        this.config.templateIndex = jsonObject.getInt("template_index");
                        if (jsonObject.has("bound_phone_number")) {
                            this.config.boundPhoneNumber = jsonObject.optString("bound_phone_number");
                        }
                        else {
                            this.config.boundPhoneNumber = "";
                        }
                        this.config.vid = jsonObject.getInt("vid");
                        this.config.phoneMac = jsonObject.optString("phone_mac");
                        this.config.vidAuthkey = jsonObject.optString("vid_authkey");
                        this.config.vidExpireTime = jsonObject.getInt("vid_expire_time");
                        this.config.question1Index = jsonObject.getInt("question1_index");
                        this.config.question1Answer = jsonObject.optString("question1_ans");
                        this.config.question2Index = jsonObject.getInt("question2_index");
                        this.config.question2Answer = jsonObject.optString("question2_ans");
                        this.config.question3Index = jsonObject.getInt("question3_index");
                        this.config.question3Answer = jsonObject.optString("question3_ans");
                        // Stored passwords are scrambled; a missing or empty value becomes ""
                        // without going through decode.
                        if (jsonObject.has("login_password")) {
                            final String optString = jsonObject.optString("login_password");
                            if (TextUtils.isEmpty(optString)) {
                                this.config.loginPassword = "";
                            }
                            else {
                                this.config.loginPassword = Unscrambler.decode(optString);
                            }
                        }
                        else {
                            this.config.loginPassword = "";
                        }
                    }
                }
                catch (JSONException ex) {
                    // Any failure discards the partly filled config: 8/107 for JSON errors, 9/108
                    // for other exceptions such as the decode index error.
                    this.errorInfo.type = 8;
                    this.errorInfo.code = 107;
                    this.errorInfo.detail = "JSONException";
                    this.config = null;
                }
                catch (Exception ex) {
                    this.errorInfo.type = 9;
                    this.errorInfo.code = 108;
                    this.errorInfo.detail = "Exception";
                    this.config = null;
                }
            }
            else {
                // 6/109: sys.json was empty or could not be created or read.
                this.errorInfo.type = 6;
                this.errorInfo.code = 109;
                this.errorInfo.detail = "length==0";
                this.config = null;
            }
            // Logged whenever the directories were ready, even when config ended up null.
            Log.v("IRIS_DEBUG", "Config init ok.");
        }
        // FileLog is static state: its flags and write counter are reset here, but logFile keeps
        // any earlier value until the directory scan below replaces it.
        FileLog.debug = ConfigStore.debugEnabled;
        FileLog.initialized = false;
        FileLog.ready = false;
        FileLog.writeCount = 0;
        // initialized is true from here on, so the sink choice below yields FileLogSink for
        // debuggable builds and FileOnlySink otherwise.
        FileLog.initialized = true;
        boolean logDirReady;
        // Logs go to <external storage>/<package name>, the same directory CrashHandler writes
        // crash files to.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            FileLog.logDir = Environment.getExternalStorageDirectory().toString() + File.separator + context.getPackageName();
            final File file3 = new File(FileLog.logDir);
            // A freshly created directory has no file to reuse; createLogFile makes one below.
            if (!file3.exists()) {
                logDirReady = file3.mkdirs();
            }
            else {
                final File[] listFiles = file3.listFiles();
                int i = -1;
                if (listFiles != null) {
                    final int length = listFiles.length;
                    if (length > 0) {
                        // Reuse the most recently modified log file
                        int n = 0;
                        long lastModified = 0L;
                        while (n < length) {
                            final File file4 = listFiles[n];
                            final long lastModified2 = file4.lastModified();
                            int index = i;
                            long lastModified3 = lastModified;
                            // The strict comparison keeps the first of equal times, and a file
                            // reporting 0 is never chosen; for example, times 100, 300 and 200
                            // select index 1.
                            if (lastModified < lastModified2) {
                                lastModified3 = lastModified2;
                                index = n;
                            }
                            ++n;
                            i = index;
                            lastModified = lastModified3;
                        }
                        if (i != -1) {
                            FileLog.logFile = listFiles[i];
                        }
                    }
                    // An empty or unlistable directory still counts as ready; a new file is then
                    // created below.
                    logDirReady = true;
                }
                else {
                    logDirReady = true;
                }
            }
        }
        else {
            logDirReady = false;
        }
        boolean logReady = logDirReady;
        if (logDirReady) {
            // ready must be set before createLogFile, which returns null otherwise.
            FileLog.ready = true;
            // If no file exists or can be created, no sink is installed and FileLog keeps its
            // current sink, which starts as a no-op.
            if (FileLog.logFile != null || (FileLog.logFile = FileLog.createLogFile()) != null) {
                FileLog.LogSink sink;
                if (FileLog.initialized && FileLog.debug) {
                    sink = new FileLogSink();
                }
                else if (FileLog.debug) {
                    sink = new LogcatSink();
                }
                else if (FileLog.initialized) {
                    sink = new FileOnlySink();
                }
                else {
                    sink = new NullSink();
                }
                FileLog.sink = sink;
            }
            else {
                logReady = false;
            }
        }
        if (logReady) {
            // The init line goes through the chosen sink, so it reaches the file and, in
            // debuggable builds, logcat.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
            final Date date = new Date();
            FileLog.sink.write("IRIS_DEBUG", simpleDateFormat.format(date) + "XLog.init() OK!");
        }
    }
    
    /**
     * Returns "" when external storage is not mounted, so callers must check for an empty path;
     * otherwise it returns a fixed file name in the public Downloads directory.
     */
    public static String getUpdateApkPath() {
        String string = "";
        if (isExternalMounted()) {
            string = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS
                    + File.separator + "emuiupdater.apk";
        }
        return string;
    }
    
    /**
     * Only reads the static field; it neither creates nor assigns an instance.
     */
    public static synchronized ConfigStore getInstance() {
        return ConfigStore.instance;
    }
    
    public static String getVccApkPath() {
        String string = "";
        if (isExternalMounted()) {
            string = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS
                    + File.separator + "vcc.apk";
        }
        return string;
    }
    
    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    public static boolean isExternalMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * type, title and content are required, but url may be empty. Adds a time-stamped entry to the
     * messages.json array unless an entry with the same type, title and content exists (url is not
     * compared), then rewrites the file either way and returns the result of the write.
     */
    public boolean addMessage(final String type, final String title, final String content, final String url) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            return false;
        }
        final String messagesJson = this.readJsonFile("messages");
        try {
            // An empty or unreadable file fails to parse here, giving error 8/101 and false.
            final JSONArray jsonArray = new JSONArray(messagesJson);
            final int length = jsonArray.length();
            int n;
            for (n = 0; n < length; ++n) {
                final JSONObject jsonObject = jsonArray.getJSONObject(n);
                // getString throws for an entry that lacks any of these keys, which also ends in
                // the catch.
                if (type.equals(jsonObject.getString("type")) && title.equals(jsonObject.getString("title")) && content.equals(jsonObject.getString("content"))) {
                    break;
                }
            }
            // Only append when no identical message exists yet
            if (n == length) {
                final long currentTimeMillis = System.currentTimeMillis();
                final JSONObject jsonObject2 = new JSONObject();
                jsonObject2.putOpt("type", type);
                jsonObject2.putOpt("title", title);
                jsonObject2.putOpt("content", content);
                // putOpt skips null values, so a null url leaves the key out of the entry.
                jsonObject2.putOpt("url", url);
                jsonObject2.put("timeV", currentTimeMillis);
                jsonArray.put(jsonArray.length(), jsonObject2);
            }
            return writeJsonFile("messages", jsonArray.toString());
        }
        catch (JSONException ex) {
            this.errorInfo.type = 8;
            this.errorInfo.code = 101;
            this.errorInfo.detail = title;
            return false;
        }
    }
    
    /**
     * Changes only phone_mac in sys.json; the in-memory config is updated after the write
     * succeeds, so memory never gets ahead of the file.
     */
    public boolean bindPhoneMac(final String mac) {
        final String sysJson = this.readJsonFile("sys");
        if (sysJson.length() > 0) {
            try {
                final JSONObject jsonObject = new JSONObject(sysJson);
                jsonObject.putOpt("phone_mac", mac);
                if (writeJsonFile("sys", jsonObject.toString())) {
                    this.config.phoneMac = mac;
                    return true;
                }
                return false;
            }
            catch (JSONException ex) {
                this.errorInfo.type = 8;
                this.errorInfo.code = 113;
                this.errorInfo.detail = "fname=sys, key=phone_mac";
            }
        }
        // errorInfo is not reset in this method, so an error left by an earlier call also triggers
        // the toast; the cast requires context to be an Activity.
        if (this.errorInfo.code != 0) {
            ((Activity)this.context).runOnUiThread(new ErrorToastRunnable(this));
        }
        return false;
    }
    
    /**
     * Turns an update-check result into a message through addMessage. For kind "newVcc", a JSON
     * result becomes an upgrade entry linking vcc.html, while "failed" becomes a problem entry
     * with localized texts. "newNode" and "vnet" store the result itself as content, and any other
     * kind clears title and content, which addMessage rejects, returning false.
     */
    public boolean checkUpdateResult(final String kind, final String result) {
        String type = "normal";
        String title = "vnet";
        String content = result;
        String url = "#";
        try {
            if ("newVcc".equals(kind)) {
                if (!"failed".equals(result)) {
                    // A newVcc result that is neither "failed" nor valid JSON throws here.
                    content = new JSONObject(result).optString("version_txt");
                    type = "upgrade";
                    title = this.context.getString(R.string.find_new_version);
                    url = "vcc.html";
                }
                else {
                    type = "problem";
                    title = this.context.getString(R.string.check_update_failed_title);
                    content = this.context.getString(R.string.check_update_failed_content);
                }
            }
            else if ("newNode".equals(kind)) {
                type = "hardware";
                title = "newNode";
                url = "javascript:;";
            }
            else if ("vnet".equals(kind)) {
                url = "javascript:;";
            }
            else {
                content = "";
                title = "";
            }
        }
        catch (JSONException ex) {
            this.errorInfo.type = 8;
            this.errorInfo.code = 100;
            this.errorInfo.detail = kind;
            // Title and content are empty, so addMessage returns false at once and writes nothing;
            // the error stays recorded as 8/100.
            return this.addMessage(type, "", "", url);
        }
        return this.addMessage(type, title, content, url);
    }
    
    /**
     * Writes the starting content for a named file and returns whether the write succeeded; the
     * sys defaults include every key the constructor reads with getInt, so a rewritten file always
     * parses fully.
     */
    public final boolean createDefaultJsonFile(final String name) {
        try {
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            final JSONObject jsonObject = new JSONObject();
            if ("sys".equals(name)) {
                jsonObject.put("template_index", 0);
                jsonObject.putOpt("login_password", "");
                jsonObject.putOpt("bound_phone_number", "");
                jsonObject.putOpt("phone_mac", "");
                jsonObject.put("vid", 0);
                jsonObject.put("vid_authkey", "000000000000000000000000000000000000");
                jsonObject.put("vid_expire_time", 0);
                jsonObject.put("question1_index", 0);
                jsonObject.putOpt("question1_ans", "");
                jsonObject.put("question2_index", 0);
                jsonObject.putOpt("question2_ans", "");
                jsonObject.put("question3_index", 0);
                jsonObject.putOpt("question3_ans", "");
            }
            else if ("accounts".equals(name)) {
                jsonObject.put("accounts", new JSONArray());
                jsonObject.put("next_id", 0);
            }
            else if (name.startsWith("hotspots_")) {
                jsonObject.put("hotspots", new JSONArray());
                jsonObject.put("next_id", 0);
            }
            else if (name.startsWith("timers_")) {
                jsonObject.put("timers", new JSONArray());
                jsonObject.put("next_id", 0);
            }
            else if ("messages".equals(name)) {
                // messages is a top-level array rather than an object, so it is written here and
                // returns early.
                final JSONArray jsonArray = new JSONArray();
                new JSONObject();
                final JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("type", "normal");
                jsonObject2.put("title", "VCC");
                jsonObject2.put("content", this.context.getResources().getString(R.string.hello));
                jsonObject2.put("url", "vcc/i.html?type=vcc&version=210814");
                jsonObject2.put("timeV", System.currentTimeMillis());
                jsonArray.put(jsonObject2);
                final JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("type", "normal");
                jsonObject3.put("title", "Brightlink");
                jsonObject3.put("content", this.context.getResources().getString(R.string.company));
                // Reads the cached locale field directly, so the link depends on whether
                // getLocaleTag has run before.
                jsonObject3.put("url", "zhcn".equals(this.locale) ? "http://www.brightlink-cn.example" : "http://www.brightlink.example");
                jsonObject3.put("timeV", System.currentTimeMillis());
                jsonArray.put(jsonObject3);
                return this.writeJsonFile(name, jsonArray.toString());
            }
            else if ("miniac".equals(name)) {
                jsonObject.put("ac_server_type", 4);
                jsonObject.put("ac_port", 6022);
            }
            else {
                // Unknown names get an empty file, which readJsonFile then returns as "".
                return this.writeJsonFile(name, "");
            }
            Log.v("IRIS_DEBUG", "jsonFile[" + name + "]: " + jsonObject.toString());
            return this.writeJsonFile(name, jsonObject.toString());
        }
        catch (JSONException ex) {
            // 8/110 with the file name as detail.
            this.errorInfo.type = 8;
            this.errorInfo.code = 110;
            this.errorInfo.detail = name;
            return false;
        }
    }
    
    @SuppressLint("DefaultLocale")
    public String getLocaleTag() {
        if (TextUtils.isEmpty(this.locale)) {
            final Locale locale = this.context.getResources().getConfiguration().locale;
            if (locale == null) {
                return "";
            }
            final String language = locale.getLanguage();
            final String country = locale.getCountry();
            if ("zh".equals(language) && !TextUtils.isEmpty(country) && "cn".equals(country.toLowerCase())) {
                this.locale = "zhcn";
            }
            else {
                this.locale = "en";
            }
        }
        return this.locale;
    }
    
    /**
     * Parses and re-serializes miniac.json, so the caller gets compact JSON; an empty file gives
     * "{}" and a parse failure gives "" with error 8/116.
     */
    public String getMiniAcJson() {
        try {
            final String miniAcJson = this.readJsonFile("miniac");
            JSONObject jsonObject;
            if (!TextUtils.isEmpty(miniAcJson)) {
                jsonObject = new JSONObject(miniAcJson);
            }
            else {
                jsonObject = new JSONObject();
            }
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            this.errorInfo.type = 8;
            this.errorInfo.code = 116;
            this.errorInfo.detail = "getMiniAcStr";
            return "";
        }
    }
    
    /**
     * Built from the in-memory config rather than the file, so it reflects the last load or
     * successful bindPhoneMac; the bound number is sent under phone_number, not the stored
     * bound_phone_number key.
     */
    public String getPhoneJson() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("vid", this.config.vid);
            jsonObject.put("vid_expire_time", this.config.vidExpireTime);
            jsonObject.putOpt("vid_authkey", this.config.vidAuthkey);
            jsonObject.putOpt("phone_number", this.config.boundPhoneNumber);
            jsonObject.putOpt("phone_mac", this.config.phoneMac);
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            this.errorInfo.type = 8;
            this.errorInfo.code = 104;
            this.errorInfo.detail = "getPhoneStr";
            return "";
        }
    }
    
    /**
     * Maps a bare name to baseDir/json/name.json and returns its whole text, or "" when the file
     * cannot be created, filled with defaults or read.
     */
    public String readJsonFile(final String name) {
        final String string = ConfigStore.baseDir + "/json/" + name + ".json";
        final File file = new File(string);
        boolean ready = true;
        // A missing file is created and filled with its defaults first
        if (!file.exists()) {
            try {
                // If the defaults cannot be written afterwards, this returns ""; the empty file
                // now exists, so later calls skip the defaults and also read "".
                file.createNewFile();
            }
            catch (IOException ex) {
                this.errorInfo.type = 4;
                this.errorInfo.code = 103;
                this.errorInfo.detail = string;
                ready = false;
            }
            if (ready) {
                ready = this.createDefaultJsonFile(name);
            }
        }
        String readFileText = "";
        if (ready) {
            readFileText = this.readFileText(string);
            if (TextUtils.isEmpty(readFileText)) {
                return "";
            }
        }
        return readFileText;
    }
    
    /**
     * Joins lines without separators, so line breaks are dropped; any failure, including a missing
     * file, returns "" and records 5/111.
     */
    public final String readFileText(final String path) {
        try {
            final FileInputStream stream = new FileInputStream(path);
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            final StringBuilder sb = new StringBuilder("");
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();
        }
        catch (Exception ex) {
            this.errorInfo.type = 5;
            this.errorInfo.code = 111;
            this.errorInfo.detail = path;
            return "";
        }
    }
    
    /**
     * Overwrites the file's whole content as UTF-8, because the stream is not opened in append
     * mode; any exception, including one from null content, returns false and records 7/117.
     */
    public boolean writeJsonFile(final String name, final String content) {
        boolean b = false;
        final String string = ConfigStore.baseDir + "/json/" + name + ".json";
        try {
            final File file = new File(string);
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes("UTF-8"));
            fileOutputStream.close();
            b = true;
            return b;
        }
        catch (Exception ex) {
            this.errorInfo.type = 7;
            this.errorInfo.code = 117;
            this.errorInfo.detail = string;
            return b;
        }
    }
}
