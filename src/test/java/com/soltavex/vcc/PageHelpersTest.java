/*
 * Drives the page helpers that jsCallJava dispatches, calling them through call() from
 * AppTestBase, and checks the activity results they lead to. The @Before method runs startApp for
 * each test, so each one begins with a loaded page and config. Helpers that open other screens are
 * checked through the intents they start: started() takes the next intent with a given action and
 * fails, naming that action, when there is none. Commands handed to TaskRunner are awaited with
 * waitForTasks, and posted work is run with idle. The crash and exit tests check exit codes with
 * assertExits.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebSettings;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.update.LoadingDialog;
import app.update.TaskRunner;
import app.update.WebViewHost;

/** The page helpers of jsCallJava and the activity results they lead to. */
@RunWith(RobolectricTestRunner.class)
public class PageHelpersTest extends AppTestBase {

    @Before
    public void start() {
        startApp();
    }

    private Intent started(String action) {
        // nextStarted returns null when no started intent has this action; the assertion message
        // then names the action.
        Intent next = nextStarted(action);
        assertNotNull(action, next);
        return next;
    }

    @Test
    public void languageNetworkAndToast() throws Exception {
        assertEquals("en", call("a_getLang"));
        // With configStore.locale cleared, the language follows the device qualifiers: zh-rCN
        // gives "zhcn".
        App.instance.configStore.locale = null;
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("zhcn", call("a_getLang"));
        assertEquals("1", call("a_is_tmp_no_pass"));
        // Robolectric reports an active network by default, so the answer is "1"; removing the
        // network info makes it "0".
        assertEquals("1", call("a_check_network_available"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", call("a_check_network_available"));

        // "long" selects LENGTH_LONG for the toast.
        call("a_showToast", "Saved", "long");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    private static final String CONNECTIVITY_SERVICE = android.content.Context.CONNECTIVITY_SERVICE;

    @Test
    public void progressDialogShowsAndHides() throws Exception {
        // The progress dialog's message is the title followed by the process_wait2 string.
        call("a_showDialog", "progress", "Update");
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertTrue(dialog.isShowing());
        LoadingDialog loading = (LoadingDialog) dialog;
        assertEquals("Update" + activity.getString(R.string.process_wait2), loading.messageView.getText().toString());
        // total is set by hand, so updateProgress(50) shows 50 of 200, which is 25%.
        loading.total = 200;
        TaskRunner.instance.ui.updateProgress(50);
        assertEquals("25%", loading.messageView.getText().toString());
        call("a_hideDialog");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void audioCommandsDriveTheTwoPlayers() throws Exception {
        // ShadowMediaPlayer needs media info for a source before it can prepare it; here every
        // source is 60 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TaskRunner runner = TaskRunner.instance;
        call("a_audio", "initAudiosAndPlayAudio1");
        waitForTasks();
        assertTrue(runner.audio1.isPlaying());
        assertFalse(runner.audio2.isPlaying());
        call("a_audio", "playAudio2");
        waitForTasks();
        assertTrue(runner.audio2.isPlaying());
        call("a_audio", "pauseAudio1");
        waitForTasks();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(runner.audio1).getState());
        assertTrue(runner.audio2.isPlaying());

        // an action the app does not know runs no command
        Object[] tasks = runner.tasks.clone();
        call("a_audio", "stopAll");
        assertArrayEquals(tasks, runner.tasks);
    }

    @Test
    public void shareBySmsMailNamedAppOrPlainly() throws Exception {
        // Plain SMS carries the share text in sms_body, and email opens a mailto address.
        call("a_share", "sms");
        idle(10);
        assertEquals("Try VCC, the app for your Wi-Fi devices. ", started(Intent.ACTION_VIEW).getStringExtra("sms_body"));
        call("a_share", "email");
        idle(10);
        assertEquals("mailto:xxx@yyy.com", started(Intent.ACTION_SENDTO).getData().toString());
        // This app is not installed here, so the share falls back to a plain-text send that
        // appends the download link.
        call("a_share", "weixin");
        idle(10);
        assertEquals("Try VCC, the app for your Wi-Fi devices. https://downloads.example/vcc/app/vcc.apk",
                started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        // Once an app resolves the plain-text send intent, the share targets its activity
        // directly.
        shareApp("com.twitter.android", "com.twitter.Share");
        call("a_share", "twitter");
        idle(10);
        assertEquals("com.twitter.Share", started(Intent.ACTION_SEND).getComponent().getClassName());
        // QQ found: its lite edition is not looked for
        shareApp("com.tencent.mobileqq", "com.tencent.Share");
        call("a_share", "qq");
        idle(10);
        assertEquals("com.tencent.Share", started(Intent.ACTION_SEND).getComponent().getClassName());
    }

    /**
     * The registered intent must match the app's query on action, category and type, or the
     * package manager shadow returns nothing for it.
     */
    private void shareApp(String packageName, String activityName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activityName;
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app);
    }

    @Test
    public void cancelTwiceWithinTwoSecondsExits() throws Exception {
        // The first cancel only shows the toast; a second cancel within two seconds exits with
        // status 0, which assertExits catches.
        call("a_doCancel");
        assertEquals(activity.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertExits(0, () -> {
            try {
                call("a_doCancel");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void historyNavigation() throws Exception {
        android.webkit.WebView page = WebViewHost.activeWebView;
        // Entries a, b and c are in the history with c loaded, so the current index is 2.
        shadowOf(page).pushEntryToHistory("file:///android_asset/www/a.html");
        shadowOf(page).pushEntryToHistory("file:///android_asset/www/b.html");
        page.loadUrl("file:///android_asset/www/c.html");
        shadowOf(page).pushEntryToHistory("file:///android_asset/www/c.html");
        assertEquals("2", call("a_history", "getCurrentIndex"));
        // gotoUrl matches the file name against the history entries, and jumping to a.html moves
        // the index to 0.
        assertEquals("ok", call("a_history", "gotoUrl", "a.html"));
        assertEquals("0", call("a_history", "getCurrentIndex"));
        // already there, or not in the history: nothing to do
        assertEquals("", call("a_history", "gotoUrl", "a.html"));
        assertEquals("", call("a_history", "gotoUrl", "none.html"));
        call("a_history", "clearUrls");
        assertTrue(shadowOf(page).wasClearHistoryCalled());
    }

    @Test
    public void cacheModeAndClearCache() throws Exception {
        // Points the helpers at the test's WebView so the cache mode set on it can be read back.
        WebViewHost.activeWebView = webView();
        assertEquals("ok", call("a_cacheMode", "change"));
        assertEquals(WebSettings.LOAD_NO_CACHE, webView().getSettings().getCacheMode());
        assertEquals("ok", call("a_cacheMode", "restore"));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());

        // Adds one message before clearing; the messages file is still there afterwards and holds
        // 2 entries.
        App.instance.configStore.addMessage("normal", "t", "c", "#");
        assertEquals("ok", call("a_clearCache"));
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(2, new JSONArray(readFile(jsonFile("messages"))).length());
    }

    @Test
    public void pickedImageIsCropped() throws Exception {
        // The pick result comes back under request code 3 and is passed on at once to a crop of
        // 300 by 192.
        call("a_cropImg", "avatar");
        idle(10);
        Intent pick = started(Intent.ACTION_PICK);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri image = Uri.parse("content://media/external/images/media/1");
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = started("com.android.camera.action.CROP");
        assertEquals(image, crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        assertEquals(192, crop.getIntExtra("outputY", 0));
    }

    @Test
    public void dialWifiSettingsAndLoginCheck() throws Exception {
        call("a_dial", "10086");
        idle(10);
        assertEquals("tel:10086", started(Intent.ACTION_CALL).getData().toString());
        call("a_wifiSetting");
        idle(10);
        started(Settings.ACTION_WIFI_SETTINGS);
        // Request code 2 is the return from Wi-Fi settings: RESULT_OK tells the page
        // chkLoginPass('1'), and any other result '0'.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("chkLoginPass('1')", lastJs());
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("chkLoginPass('0')", lastJs());
    }

    @Test
    public void outsidePagesGetThePlainPrompt() throws Exception {
        String dial = new org.json.JSONObject().put("method", "a_dial").put("args", new JSONArray().put("10086")).toString();
        android.webkit.JsPromptResult result = new android.webkit.JsPromptResult(r -> { });
        // For a page outside the app's assets, onJsPrompt returns false and leaves the prompt to
        // the WebView, so the dial request is not acted on.
        assertFalse(shadowOf(webView()).getWebChromeClient().onJsPrompt(webView(), "http://www.brightlink.example/", dial, "", result));
        idle(10);
        assertEquals(null, nextStarted(Intent.ACTION_CALL));
    }

    @Test
    public void closeWithOrWithoutResult() throws Exception {
        // closeResultOk finishes the activity with RESULT_OK.
        call("a_closeResultOk");
        idle(10);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void closeMainActivity() throws Exception {
        // Finishes without setting a result, so the activity reports Android's default,
        // RESULT_CANCELED.
        call("a_closeMainActivity");
        idle(10);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void badRequestsToastAndLogAnException() throws Exception {
        // Text that is not JSON is answered with an empty string, a toast and one except_ log.
        assertEquals("", prompt("not json"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(jsCallJava) not json error!"));
        assertEquals(1, logs("except_").length);
        // A request without args gives the "(jsCallJava 2)" toast, and one without method is
        // answered with an empty string.
        assertEquals("", prompt("{\"method\":\"a_getLang\"}"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(jsCallJava 2)"));
        assertEquals("", prompt("{\"args\":[]}"));
        // a_json called with no arguments fails inside the helper and gives the "(jsCallJava 3)"
        // toast.
        assertEquals("", call("a_json"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("(jsCallJava 3)"));
    }

    @Test
    public void exceptTestWritesAnExceptLog() throws Exception {
        // The helper catches its own ArrayIndexOutOfBoundsException, writes it to an except_ log
        // and shows a toast.
        call("a_except_test");
        assertEquals("a_crash_test2", ShadowToast.getTextOfLatestToast());
        File[] logs = logs("except_");
        assertEquals(1, logs.length);
        assertTrue(readFile(logs[0]).contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void crashIsLoggedThenTheProcessEnds() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        // Stands in for the handler that existed before the crash handler, recording what the
        // crash handler passes on.
        App.instance.crashHandler.defaultHandler = (thread, e) -> passedOn[0] = e;
        Throwable crash = null;
        try {
            // On the test thread the exception comes straight out of call, so the test catches it
            // here.
            call("a_crash_test");
        } catch (ArrayIndexOutOfBoundsException e) {
            crash = e;
        }
        assertNotNull(crash);
        // an exception on the main thread reaches the default handler, which is the crash handler
        Throwable thrown = crash;
        // Invoked by hand as the runtime would do: the handler passes the crash on, shows
        // crash_exit_tip, writes a crash_ log and exits with status 1.
        assertExits(1, () -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown));
        assertTrue(passedOn[0] == crash);
        assertEquals(activity.getString(R.string.crash_exit_tip), ShadowToast.getTextOfLatestToast());
        File[] logs = logs("crash_");
        assertEquals(1, logs.length);
        assertTrue(readFile(logs[0]).contains("ArrayIndexOutOfBoundsException"));

        // with no handler before it, the crash handler still ends the process
        App.instance.crashHandler.defaultHandler = null;
        assertExits(1, () -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown));
    }
}
