package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.update.WifiAdmin;

/** The Wi-Fi dialogs (showWifiOpSelect, showNewSsidPrompt) and the Wi-Fi broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WifiDialogsTest extends WifiTestBase {

    @Before
    public void start() throws Exception {
        startApp();
        allowLocation(true);
        wifi().setWifiEnabled(true);
        scanned(ap("Dev", DEVICE, "[WPA2-PSK-CCMP]", -50, 2437));
        call("a_wifi", "add_cfg_node", node(DEVICE, "Dev", "Home2"));
    }

    private void choose(int item) throws Exception {
        call("a_wifi", "showWifiOpSelect", "Dev");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("[" + DEVICE + "]"));
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    private boolean configured(String ssid, String key) {
        for (WifiConfiguration conf : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(conf.SSID) && ("\"" + key + "\"").equals(conf.preSharedKey)) {
                return shadowOf(wifi()).isNetworkEnabled(conf.networkId);
            }
        }
        return false;
    }

    @Test
    public void newOrOldPasswordConnectsTheNode() throws Exception {
        choose(0);
        assertTrue(configured("Home2", "newpass"));
        assertTrue(WifiAdmin.instance.nodes.cfgNodes.get(0).useNew);
        choose(1);
        assertTrue(configured("Dev", "oldpass"));
        assertFalse(WifiAdmin.instance.nodes.cfgNodes.get(0).useNew);
    }

    @Test
    public void laterReconnectWaitsThirtySeconds() throws Exception {
        choose(2);
        idle(29000);
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
        idle(1000);
        assertTrue(configured("Dev", "oldpass"));
    }

    @Test
    public void settingsChoiceOpensWifiSettings() throws Exception {
        choose(3);
        assertNotNull(nextStarted(Settings.ACTION_WIFI_SETTINGS));
        // a second dialog is not shown while one is
        call("a_wifi", "showWifiOpSelect", "Dev");
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        call("a_wifi", "showWifiOpSelect", "Dev");
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockPastTheNodeListShowsTheDialogForNoNode() throws Exception {
        WifiAdmin.instance.nodes.lockedIndex = 5;
        call("a_wifi", "showWifiOpSelect", "Dev");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("[]"));
        shadowOf(dialog).clickOnItem(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, WifiAdmin.instance.nodes.cfgNodes.size());
    }

    @Test
    public void passwordChoiceDropsTheNodeAndOpensThePasswordPage() throws Exception {
        choose(4);
        assertTrue(WifiAdmin.instance.nodes.cfgNodes.isEmpty());
        assertEquals("if (typeof(_werr) != 'undefined') _werr('Dev'); else window.location.href = 'wifi_set.html?ssid=Dev&isErr=1';", lastJs());
    }

    @Test
    public void renamePromptSendsTheNameOrNothing() throws Exception {
        connectedTo("Office", "aa:bb:cc:00:00:07", configured("Home_v1"));
        call("a_wifi", "showNewSsidPrompt", "Rename", "Home");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Home_v2", input.getText().toString());
        input.setText("Tom's \"net\"");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("handle_rename_result(\"Tom\\u0027s \\u0022net\\u0022\")", lastJs());

        call("a_wifi", "showNewSsidPrompt", "Rename", "Home");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals("handle_rename_result(\"\")", lastJs());
    }

    @Test
    public void connectedBroadcastTellsThePage() throws Exception {
        connectedTo("Dev", DEVICE, configured("Dev"));
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(intent);
        idle(10);
        assertTrue(scripts().contains("if (window.location.href.indexOf('info_connecting.html') > 0 && typeof(connectTheWifiOk) != 'undefined') {connectTheWifiOk('Dev', 'ok');}"));
        assertEquals("if (typeof(_ad_init) != 'undefined') _ad_init();", lastJs());
    }

    private void wrongPassword() {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 1);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
        activity.sendBroadcast(intent);
        idle(10);
    }

    @Test
    public void wrongPasswordOpensThePasswordPageOnce() throws Exception {
        call("a_wifi", "setCurConnMode", "router");
        connectedTo("Office", "aa:bb:cc:00:00:07", configured("Office"));
        wrongPassword();
        // the node added last stays the locked one
        assertEquals("if (typeof(_werr) != 'undefined') _werr('Office', '0'); else window.location.href = 'wifi_set.html?ssid=Office&cfg_node=0&isErr=1';", lastJs());
        activity.getAssets().open("www/wifi_set.html").close();
        scripts().clear();
        wrongPassword();
        assertTrue(scripts().isEmpty());
    }

    /** What a page's prompt() answers, for the page scripts run here. */
    public String answer(String message) {
        return prompt(message);
    }

    @Test
    public void passwordPageSavesToTheSideOfTheSsidAskedFor() throws Exception {
        call("a_wifi", "add_cfg_node", node("aa:bb:cc:00:00:08", "Tom&Jerry+5G", "Tom&Jerry+5G_v2"));
        connectedTo("Tom&Jerry+5G", "aa:bb:cc:00:00:08", configured("Tom&Jerry+5G"));
        wrongPassword();
        String js = lastJs();
        String query = js.substring(js.indexOf("wifi_set.html?") + 13, js.lastIndexOf('\''));
        assertEquals("?ssid=Tom&Jerry+5G&cfg_node=1&isErr=1", query);

        // wifi_set.html's script, in a page opened at that address: the password is typed and sent
        String html = new String(activity.getAssets().open("www/wifi_set.html").readAllBytes(), "UTF-8");
        Context cx = Context.enter();
        try {
            Scriptable page = cx.initStandardObjects();
            ScriptableObject.putProperty(page, "app", Context.javaToJS(this, page));
            ScriptableObject.putProperty(page, "query", query);
            cx.evaluateString(page, "var window = {location: {search: query, hash: ''}}; var elements = {};"
                    + "var document = {getElementById: function (id) { return elements[id] || (elements[id] = {}); }};"
                    + "function prompt(message) { return String(app.answer(message)); }"
                    + html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"))
                    + "document.getElementById('pwd').value = 'typed'; send();", "wifi_set.html", 1, null);
            Scriptable elements = (Scriptable) page.get("elements", page);
            assertEquals("Tom&Jerry+5G", ((Scriptable) elements.get("ssid", elements)).get("textContent", null));
            assertEquals(false, ((Scriptable) elements.get("err", elements)).get("hidden", null));
        } finally {
            Context.exit();
        }
        WifiAdmin.NodeMonitor.CfgNode node = WifiAdmin.instance.nodes.cfgNodes.get(1);
        assertEquals("typed", node.oldPwd);
        assertEquals("newpass", node.newPwd);
    }

    @Test
    public void wrongPasswordOnAnotherHotspotThanTheLockedOneToasts() throws Exception {
        call("a_wifi", "setCurConnMode", "direct", "00:17:13:aa:00:09");
        WifiAdmin.instance.nodes.lockedIndex = 0;
        connectedTo("Office", "aa:bb:cc:00:00:07", configured("Office"));
        wrongPassword();
        assertEquals("[Office]: Wi-Fi password error!", ShadowToast.getTextOfLatestToast());
    }
}
