/*
 * Robolectric tests for the WebView's chrome client and web view client, the activity window and
 * the activity's teardown. start() launches the app and keeps the chrome client found on the
 * WebView. Each test then calls client callbacks directly, as the WebView would, and checks what
 * they leave behind: dialogs, toasts, view visibility, orientation, log lines, started intents and
 * the last JavaScript run.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.update.ActivityLayout;
import app.update.FileLog;
import app.update.TaskRunner;

/** The WebView's clients, the window around it and MainActivity's teardown. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest extends AppTestBase {
    /**
     * Set again before every test by start(), so each test drives the chrome client of a freshly
     * started app.
     */
    private WebChromeClient chrome;

    @Before
    public void start() {
        startApp();
        // Read only after startApp(), because the client is taken from the WebView the started
        // activity holds.
        chrome = shadowOf(webView()).getWebChromeClient();
    }

    /**
     * Records how a JsResult ended: "confirm" when getResult() is true, otherwise "cancel". The
     * field stays null until the result completes, so a missing answer shows as null rather than
     * as a wrong word.
     */
    private final class Answer implements JsResult.ResultReceiver {
        String how;

        @Override
        public void onJsResultComplete(JsResult result) {
            how = result.getResult() ? "confirm" : "cancel";
        }
    }

    @Test
    public void confirmShowsTheArrayAsADialog() {
        Answer answer = new Answer();
        // The message is a JSON array: item 0 becomes the dialog message, item 1 its title and
        // item 2 the positive button text. Returning true tells the WebView that the app shows the
        // dialog itself.
        assertTrue(chrome.onJsConfirm(webView(), "", "[\"Delete?\",\"Node\",\"Yes\",\"No\"]", new JsResult(answer)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getMessage().toString());
        assertEquals("Node", shadowOf(dialog).getTitle().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is read only after idle(10), so any result delivered through queued work has
        // arrived.
        idle(10);
        assertEquals("confirm", answer.how);

        JsResult second = new JsResult(new Answer());
        // With a one-item array there is no title in the JSON, and the title falls back to
        // R.string.confirm. Clicking the neutral button cancels the result.
        chrome.onJsConfirm(webView(), "", "[\"Leave?\"]", second);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertTrue(shadowOf(second).wasCancelled());
    }

    @Test
    public void badConfirmJsonToastsTheError() {
        // JSON that cannot be parsed makes onJsConfirm return false and shows a toast that ends
        // with the raw message text.
        assertFalse(chrome.onJsConfirm(webView(), "", "{oops", new JsResult(new Answer())));
        assertEquals("type:8, no:102, {oops ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customViewGoesLandscapeAndBack() {
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing a custom view turns the activity to landscape, hides the WebView and adds the
        // view to the R.id.webview frame. Hiding it runs the given callback and restores portrait
        // and a visible WebView.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, webView().getVisibility());
        assertTrue(((FrameLayout) activity.findViewById(R.id.webview)).indexOfChild(video) >= 0);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void progressBarFollowsTheLoad() {
        ProgressBar bar = activity.findViewById(R.id.bar);
        // At 100 the bar is hidden. At 40 it is shown again and its progress follows the value.
        chrome.onProgressChanged(webView(), 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void consoleWarningsGoToTheLogFile() throws Exception {
        // A WARNING is written as "[I] message, source: file (line)", while a plain LOG message is
        // not written at all.
        chrome.onConsoleMessage(new ConsoleMessage("disk low", "index.html", 7, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("just info", "index.html", 8, ConsoleMessage.MessageLevel.LOG));
        String log = readFile(FileLog.logFile);
        // The log file name begins with "test_", so the test's lines go to a file of their own.
        assertTrue(FileLog.logFile.getName().startsWith("test_"));
        assertTrue(log.contains("[I] disk low, source: index.html (7)"));
        assertFalse(log.contains("just info"));
    }

    @Test
    public void linksHistoryAndBackKey() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView(), "mailto:a@b.example"));
        Intent next = nextStarted(Intent.ACTION_SENDTO);
        assertEquals("mailto:a@b.example", next.getData().toString());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "intent://x"));
        assertFalse(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/www/a.html"));

        // Reaching main.html clears the WebView history.
        client.doUpdateVisitedHistory(webView(), "file:///android_asset/www/main.html", false);
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());

        // the key listener the app set, called as View.dispatchKeyEvent calls it
        Object info = org.robolectric.util.ReflectionHelpers.callInstanceMethod(View.class, webView(), "getListenerInfo");
        // ListenerInfo is View's private holder of listeners, so the key listener is read through
        // reflection instead of through a public getter.
        View.OnKeyListener keys = org.robolectric.util.ReflectionHelpers.getField(info, "mOnKeyListener");
        // Back is consumed and runs a script that calls the page's myGoBack when it exists, or
        // history.go(-1) otherwise. Other keys are not consumed.
        assertTrue(keys.onKey(webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(keys.onKey(webView(), KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("if (typeof(myGoBack) == \"undefined\") {history.go(-1);} else {myGoBack();}", lastJs());
    }

    @Test
    public void windowFollowsOrientationAndKeyboard() {
        // The current configuration is copied so that only the orientation differs from it.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(landscape);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

        ActivityLayout layout = ActivityLayout.instance;
        // A global layout pass makes ActivityLayout store the visible frame height and size its
        // view to the root view height.
        layout.view.getViewTreeObserver().dispatchOnGlobalLayout();
        android.graphics.Rect visible = new android.graphics.Rect();
        layout.view.getWindowVisibleDisplayFrame(visible);
        assertEquals(visible.height(), layout.lastVisibleHeight);
        assertEquals(layout.view.getRootView().getHeight(), layout.layoutParams.height);
    }

    @Test
    public void pauseResumeAndTeardown() throws Exception {
        // Pause and resume of the activity are passed on to the WebView.
        controller.pause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView()).wasOnResumeCalled());

        android.webkit.WebView page = webView();
        // The page is held before teardown so the destroyed WebView can still be checked. A full
        // pause, stop and destroy ends the process with status 0, destroys the WebView, clears
        // TaskRunner.nativeLib and unregisters every receiver.
        assertExits(0, () -> controller.pause().stop().destroy());
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertEquals(null, TaskRunner.nativeLib);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        assertNotNull(new File(activity.getFilesDir(), "json/sys.json"));
    }
}
