/*
 * Checks MainActivity's start-up: the default config it writes and loads, the page it opens and
 * the shared controller it sets. It also checks the network notice, which follows connectivity
 * broadcasts, and that start-up still completes after the storage permission is refused. Each test
 * except the last begins with startApp from AppTestBase.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

    @Test
    public void startLoadsConfigAndPage() throws Exception {
        startApp();

        // Reads the file from disk, not from the loaded config, so the test sees what a first
        // start leaves behind for later starts.
        File sys = new File(activity.getFilesDir(), "json/sys.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(sys.toPath()), "UTF-8"));
        assertEquals(0, json.getInt("vid"));
        assertEquals("", json.getString("phone_mac"));
        assertNotNull(App.instance.configStore.config);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
        // Compares by identity: the static activeController must be this activity's own controller
        // object.
        assertTrue(MainActivity.activeController == activity.controller);

        // First screen, printed for the README's start command.
        TextView unavailable = activity.findViewById(R.id.network_unavailable_text);
        // Printed only and never asserted; the notice line shows its text when visible and
        // "hidden" otherwise.
        System.out.println("First screen: page " + shadowOf(webView()).getLastLoadedUrl()
                + ", network notice " + (unavailable.getVisibility() == View.VISIBLE ? "shown: " + unavailable.getText() : "hidden"));
    }

    @Test
    public void unavailableTextFollowsConnectivity() {
        startApp();
        TextView unavailable = activity.findViewById(R.id.network_unavailable_text);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The notice changes only when the connectivity broadcast arrives, so each shadow network
        // change is followed by a broadcast and a short idle.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(View.GONE, unavailable.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(View.VISIBLE, unavailable.getVisibility());
    }

    @Test
    public void refusedStoragePermissionStillInitialises() {
        // Built without startApp and with no permission granted, so setup leaves controller null
        // until the permission result comes in.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, refused.controller);

        // Request code 14 with a denied WRITE_EXTERNAL_STORAGE still creates the controller and
        // the config store.
        refused.onRequestPermissionsResult(14, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(refused.controller);
        assertNotNull(App.instance.configStore);
    }
}
