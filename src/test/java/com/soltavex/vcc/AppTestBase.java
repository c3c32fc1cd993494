package com.soltavex.vcc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.update.ActivityLayout;
import app.update.ApkInstaller;
import app.update.ChoiceDialog;
import app.update.SystemProps;
import app.update.ConfigStore;
import app.update.TaskRunner;
import app.update.WebViewHost;
import app.update.WifiAdmin;

/**
 * Starts the app as Robolectric's host does and calls it as a page would. The app keeps its
 * singletons in static fields, which live on from one test to the next: they are cleared first.
 */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void clearProcessState() {
        App.serviceBound = false;
        App.lastExitPressTime = 0;
        ConfigStore.instance = null;
        WifiAdmin.instance = null;
        TaskRunner.instance = null;
        TaskRunner.nativeLib = null;
        ApkInstaller.instance = null;
        ActivityLayout.instance = null;
        MainActivity.activeController = null;
        WebViewHost.activeBridge = null;
        WebViewHost.activeWebView = null;
        ConfigStore.buildVersion = 210814L;
        SystemProps.initialized = false;
        ChoiceDialog.showing = false;
        qrcode.camera.CameraManager.instance = null;
        MyService.serverThread = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // App.onCreate links the crash handler to the default handler it finds, which in a
        // later test is the crash handler itself.
        App.instance.crashHandler.defaultHandler = null;
        // FileProvider keeps its roots from the first test, whose storage folder is gone.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity with the storage permission granted and runs its delayed page load. */
    protected MainActivity startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        WebViewHost.activeWebView = new RecordingWebView(activity);
        return activity;
    }

    /** The page as the app's scripts reach it: it keeps every script run in it. */
    protected static final class RecordingWebView extends WebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
            super.evaluateJavascript(script, resultCallback);
        }

        @Override
        public boolean canGoBackOrForward(int steps) {
            int target = copyBackForwardList().getCurrentIndex() + steps;
            return target >= 0 && target < copyBackForwardList().getSize();
        }
    }

    protected List<String> scripts() {
        return ((RecordingWebView) WebViewHost.activeWebView).scripts;
    }

    /** Waits for a script that starts with the prefix and returns the newest such one. */
    protected String waitForJs(String prefix) throws InterruptedException {
        String[] found = new String[1];
        waitFor(() -> {
            for (String script : scripts()) {
                if (script.startsWith(prefix)) {
                    found[0] = script;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background tasks run and their results reach the main thread, until done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle(20);
        }
    }

    /** Waits until the task runner's tasks have all run and answered. */
    protected static void waitForTasks() throws InterruptedException {
        waitFor(() -> java.util.Arrays.stream(TaskRunner.instance.tasks)
                .allMatch(task -> task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED));
    }

    /** Runs the action and checks that it ends the process with the status; the exit itself is stopped. */
    protected static void assertExits(int status, Runnable action) {
        int[] exited = {Integer.MIN_VALUE};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                exited[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the stopped exit
        } finally {
            System.setSecurityManager(previous);
        }
        org.junit.Assert.assertEquals(status, exited[0]);
    }

    /** The app's log folder on external storage, where FileLog and CrashHandler write. */
    protected static File[] logs(String prefix) {
        File dir = new File(Environment.getExternalStorageDirectory(), "com.soltavex.vcc");
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    protected static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected File jsonFile(String name) {
        return new File(activity.getFilesDir(), "json/" + name + ".json");
    }

    /** The next activity the app started with this action, passing over others; null if none. */
    protected Intent nextStarted(String action) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return next;
    }

    protected WebView webView() {
        return activity.controller.webViewHost.webView;
    }

    /** What a page's prompt(JSON.stringify({method, args})) answers. */
    protected String call(String method, String... args) throws Exception {
        JSONObject request = new JSONObject().put("method", method).put("args", new JSONArray(args));
        return prompt(request.toString());
    }

    protected String prompt(String message) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView()).getWebChromeClient().onJsPrompt(webView(), "file:///android_asset/www/index.html", message, "", result);
        return result.getStringResult();
    }

    protected String lastJs() {
        List<String> all = scripts();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
