/*
 * Tests the a_vcc calls through the prompt bridge from AppTestBase. A plain HTTP stub on port 80
 * serves version.js and an HTTPS stub on 443 serves the APK bodies. Each test sets bodies or
 * announced lengths on the stubs, makes a call and then waits for a script run in the page, a new
 * entry in the messages file, a file on external storage or a started intent. Install and storage
 * permissions are switched through Robolectric shadows, and permission results are fed back with
 * their request codes.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import app.update.SystemProps;

import java.io.File;
import java.nio.file.Files;

/** a_vcc: version texts, the update check and the APK download and install. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoCallTest extends AppTestBase {
    /**
     * Zero bytes suffice because only the length of the downloaded file is checked.
     */
    private static final byte[] APK = new byte[5000];

    private HttpStub web;
    private HttpStub downloads;

    @Before
    public void start() throws Exception {
        // New stubs are made for each test and closed in stop, so the ports are free again for the
        // next test.
        web = new HttpStub(80);
        // the APKs come over https only
        downloads = HttpStub.https(443);
        startApp();
    }

    @After
    public void stop() {
        web.close();
        downloads.close();
    }

    /**
     * The body is a script assignment of a JSON object, and the text is "VCC V" plus the number,
     * so 220101 gives "VCC V220101", which the message test expects as content.
     */
    private void serveVersion(long versionNo) {
        web.bodies.put("/vcc/app/version.js", ("var version_info={\"version_no\":" + versionNo
                + ",\"version_txt\":\"VCC V" + versionNo + "\"}").getBytes());
    }

    private JSONArray messages() throws Exception {
        return new JSONArray(App.instance.configStore.readJsonFile("messages"));
    }

    /**
     * Answers -1 when the file cannot be read or parsed, so a waitFor condition keeps polling
     * instead of throwing.
     */
    private int messageCount() {
        try {
            return messages().length();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void versionTexts() throws Exception {
        assertEquals("VCC V21.8.14", call("a_vcc", "getVccVersionTxt"));
        // This number equals the ConfigStore.buildVersion that clearProcessState sets before each
        // test.
        assertEquals("210814", call("a_vcc", "getVccVersionNo"));
        assertEquals("3.2.21.7.7", call("a_vcc", "getApVersionTxt"));
    }

    @Test
    public void newerVersionReachesThePageCallback() throws Exception {
        // 220101 is above the build version 210814, so the check treats it as newer and passes the
        // JSON to the callback.
        serveVersion(220101);
        call("a_vcc", "checkVccUpdate", "onVersion");
        // lastJs is null until some script has run, hence the null check before startsWith.
        waitFor(() -> lastJs() != null && lastJs().startsWith("onVersion("));
        assertTrue(lastJs().contains("\"version_no\":220101"));
        // a device lets the app's plain http:// requests through only when its manifest says so
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
    }

    @Test
    public void backgroundCheckAddsAnUpgradeMessage() throws Exception {
        serveVersion(220101);
        int before = messages().length();
        // With a TAG: callback the result is not sent to the page but appended as an upgrade
        // message to the messages file.
        call("a_vcc", "checkVccUpdate", "TAG:addNewVccMessage");
        // The new message is appended at the end, so it sits at index before, the old length.
        waitFor(() -> messageCount() == before + 1);
        JSONObject message = messages().getJSONObject(before);
        assertEquals("upgrade", message.getString("type"));
        assertEquals("VCC V220101", message.getString("content"));
    }

    @Test
    public void sameVersionIsLastedAndNoServerIsAProblem() throws Exception {
        // Serving exactly the build version makes the callback receive 'lasted' instead of the
        // JSON.
        serveVersion(210814);
        call("a_vcc", "checkVccUpdate", "onVersion");
        waitFor(() -> "onVersion('lasted')".equals(lastJs()));

        // With no bodies the stub has nothing for version.js, and the tagged check records a
        // problem message instead of an upgrade.
        web.bodies.clear();
        int before = messages().length();
        call("a_vcc", "checkVccUpdate", "TAG:addNewVccMessage");
        waitFor(() -> messageCount() == before + 1);
        assertEquals("problem", messages().getJSONObject(before).getString("type"));
    }

    @Test
    public void chunkedVersionIsReadAndATooShortOneFails() throws Exception {
        serveVersion(220101);
        web.announced.put("/vcc/app/version.js", 0L);
        call("a_vcc", "checkVccUpdate", "onVersion");
        waitFor(() -> lastJs() != null && lastJs().startsWith("onVersion("));
        assertTrue(lastJs().contains("\"version_no\":220101"));

        // A body too short to hold a version makes the callback receive 'failed'.
        web.bodies.put("/vcc/app/version.js", "var v=1".getBytes());
        call("a_vcc", "checkVccUpdate", "onShort");
        waitFor(() -> lastJs().startsWith("onShort("));
        assertEquals("onShort('failed')", lastJs());
    }

    @Test
    public void updateDownloadsAfterInstallPermissionAndInstalls() throws Exception {
        // Without install permission, updateVccApk first opens the unknown app sources settings
        // instead of downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        downloads.bodies.put("/vcc/app/vcc.apk", APK);
        call("a_vcc", "updateVccApk", "");
        assertNotNull(waitForStarted(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));

        // Request code 103 with RESULT_OK resumes the update, which then writes the APK to
        // Download/vcc.apk.
        activity.onActivityResult(103, Activity.RESULT_OK, null);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/vcc.apk");
        waitFor(() -> apk.length() == APK.length);
        Intent install = waitForStarted(Intent.ACTION_VIEW);
        // The install intent reaches the file through the FileProvider content URI rather than a
        // file path.
        assertEquals("content://com.soltavex.vcc.fileprovider/external/Download/vcc.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The exist check answers "1" only for the size the stored file has: 5000 matches and 1
        // does not.
        assertEquals("1", call("a_vcc", "checkVccApkExist", String.valueOf(APK.length)));
        assertEquals("0", call("a_vcc", "checkVccApkExist", "1"));
    }

    @Test
    public void cutShortDownloadIsDroppedAndAChunkedOneInstalled() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/emuiupdater.apk");
        downloads.bodies.put("/vcc/app/emuiupdater.apk", APK);
        // Announcing 1000 bytes more than are sent makes the download end short; the test expects
        // code 201, no file left and no install intent.
        downloads.announced.put("/vcc/app/emuiupdater.apk", APK.length + 1000L);
        call("a_vcc", "updateEmuiupdaterApk");
        idle(10);
        // the download runs on the controller's task runner
        android.os.AsyncTask<?, ?, ?> download = activity.controller.taskRunner.tasks[0];
        waitFor(() -> download.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(201, App.instance.errorInfo.code);
        assertTrue(!apk.exists());
        assertEquals(null, nextStarted(Intent.ACTION_VIEW));

        // With 0 announced, the second call receives all 5000 bytes and starts the install.
        downloads.announced.put("/vcc/app/emuiupdater.apk", 0L);
        call("a_vcc", "updateEmuiupdaterApk");
        assertNotNull(waitForStarted(Intent.ACTION_VIEW));
        assertEquals(APK.length, apk.length());
    }

    /**
     * The one-element array lets the lambda keep the intent it found; nextStarted skips intents
     * with other actions.
     */
    private Intent waitForStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(action)) != null);
        return found[0];
    }

    @Test
    public void installExistingEmuiUpdaterAndUninstall() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/emuiupdater.apk");
        // Writing the file directly lets the exist check and the install run without any download.
        Files.write(apk.toPath(), APK);
        assertEquals("1", call("a_vcc", "checkEmuiupdaterApkExist", String.valueOf(APK.length)));
        call("a_vcc", "installEmuiupdaterApk");
        assertNotNull(waitForStarted(Intent.ACTION_VIEW));

        call("a_vcc", "deleteVccApk");
        Intent delete = waitForStarted(Intent.ACTION_DELETE);
        // deleteVccApk asks the system to uninstall the app's own package.
        assertEquals("package:com.soltavex.vcc", delete.getData().toString());
    }

    @Test
    public void refusedStoragePermissionAsksAgainAndGrantedDownloads() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With storage denied, starting the download requests WRITE_EXTERNAL_STORAGE instead of
        // downloading.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads.bodies.put("/vcc/app/vcc.apk", APK);
        // the WebView's download listener starts the same update
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://downloads.example/vcc/app/vcc.apk", "", "", "", APK.length);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 102 with a granted result resumes the pending download.
        activity.onRequestPermissionsResult(102, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/vcc.apk");
        waitFor(() -> apk.length() == APK.length);
    }

    @Test
    public void emuiFollowsTheSystemProperties() throws Exception {
        assertEquals("0", call("a_vcc", "checkIsEmui"));
        // Clearing initialized before the override makes SystemProps read the properties again for
        // the second check.
        SystemProps.initialized = false;
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_9.1.0");
        assertEquals("1", call("a_vcc", "checkIsEmui"));
    }
}
