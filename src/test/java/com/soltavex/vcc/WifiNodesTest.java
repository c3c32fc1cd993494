/*
 * Tests a_wifi's configured device nodes through the page bridge. Each test starts with Wi-Fi on,
 * location allowed and two scanned hotspots, Home and the DEVICE hotspot Dev. The nodes live in
 * WifiAdmin.instance.nodes: the cfgNodes list, lockedIndex and the scan and connect flags. They
 * are written to the wifi_cfg_nodes JSON file and read back when a new WifiAdmin is built. The
 * tests cover adding and reading nodes, locking and deleting them, the reset and reboot timers,
 * testing passwords, checking configurations and finding or freeing SSIDs.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.WifiAdmin;

/** a_wifi's device nodes and connections. */
@RunWith(RobolectricTestRunner.class)
public class WifiNodesTest extends WifiTestBase {

    @Before
    public void start() {
        startApp();
        allowLocation(true);
        wifi().setWifiEnabled(true);
        scanned(ap("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412), ap("Dev", DEVICE, "[WPA2-PSK-CCMP]", -50, 2437));
    }

    /**
     * Looks up WifiAdmin.instance on each call, so it follows whichever instance is current.
     */
    private WifiAdmin.NodeMonitor nodes() {
        return WifiAdmin.instance.nodes;
    }

    /**
     * WifiConfiguration.SSID holds the name inside double quotes, so the lookup compares against
     * the quoted form. It returns null when no configuration has that SSID.
     */
    private WifiConfiguration config(String ssid) {
        for (WifiConfiguration conf : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(conf.SSID)) {
                return conf;
            }
        }
        return null;
    }

    @Test
    public void nodeIsStoredAndReadAtTheNextStart() throws Exception {
        // Before any node exists, the password for DEVICE is "12345678". Once the node is added,
        // the node's old password "oldpass" is returned instead.
        assertEquals("12345678", call("a_wifi", "get_cfg_conn_pwd", DEVICE));
        // The BSSID is given in upper case, yet later lookups in either case find the node, and
        // after a restart it reads back as DEVICE.
        assertEquals("ok", call("a_wifi", "add_cfg_node", node(DEVICE.toUpperCase(), "Dev", "Home2")));
        assertEquals(1, new JSONObject(readFile(jsonFile("wifi_cfg_nodes"))).getInt("nodes_n"));
        assertEquals("{\"is_cfgnode\":1}", call("a_wifi", "check_is_cfgnode", DEVICE.toUpperCase()));
        // A BSSID that matches no node gives is_cfgnode 0 and networkId -1.
        assertEquals("{\"is_cfgnode\":0, \"networkId\":-1}", call("a_wifi", "check_is_cfgnode", "aa:00:00:00:00:09", "Nowhere"));
        assertEquals("oldpass", call("a_wifi", "get_cfg_conn_pwd", DEVICE));

        // Clearing the singleton makes getInstance build a new WifiAdmin, which must take its
        // nodes from the saved file.
        WifiAdmin.instance = null;
        WifiAdmin again = WifiAdmin.getInstance(activity);
        assertEquals(1, again.nodes.cfgNodes.size());
        assertEquals("Home2", again.nodes.cfgNodes.get(0).newSsid);
        assertEquals(DEVICE, again.nodes.cfgNodes.get(0).bssid);
        // JSON that lacks the node fields is refused with "failed".
        assertEquals("failed", call("a_wifi", "add_cfg_node", "{\"bssid\":\"x\"}"));
    }

    @Test
    public void nodeInfoFollowsTheChosenSide() throws Exception {
        call("a_wifi", "add_cfg_node", node(DEVICE, "Dev", "Home2"));
        // no side given: the SSID the phone sees picks it
        assertEquals("{\"ssid\":\"Home2\", \"auth\":\"WPA2PSK\", \"pwd\":\"newpass\", \"useNew\":1}",
                call("a_wifi", "get_cfg_node_info", "0", "Home2"));
        // Arguments are the node index, the side ("0" is the old SSID) and the password. The next
        // read asks for side 0 explicitly and gets the old SSID with the changed password.
        assertEquals("ok", call("a_wifi", "set_cfg_node", "0", "0", "changed"));
        assertEquals("{\"ssid\":\"Dev\", \"auth\":\"WPA2PSK\", \"pwd\":\"changed\", \"useNew\":0}",
                call("a_wifi", "get_cfg_node_info", "0", "", "0"));
        // An empty password is refused.
        assertEquals("failed", call("a_wifi", "set_cfg_node", "0", "1", ""));
        // Index 5 is past the single node, so the info is empty.
        assertEquals("", call("a_wifi", "get_cfg_node_info", "5", ""));

        // Direct mode with DEVICE locks the node at index 0, and router mode clears the lock
        // again.
        assertEquals("ok", call("a_wifi", "setCurConnMode", "direct", DEVICE));
        assertEquals(DEVICE, call("a_wifi", "get_locked_bssid"));
        assertEquals(0, nodes().lockedIndex);
        assertEquals("ok", call("a_wifi", "setCurConnMode", "router"));
        assertEquals("", call("a_wifi", "get_locked_bssid"));
        assertEquals("", call("a_wifi", "test_configuration_list"));
    }

    @Test
    public void deletingANodeKeepsTheLockOnTheSameNode() throws Exception {
        // After three adds, lockedIndex is 2, the node added last.
        call("a_wifi", "add_cfg_node", node("00:17:13:aa:00:01", "A", "A2"));
        call("a_wifi", "add_cfg_node", node("00:17:13:aa:00:02", "B", "B2"));
        call("a_wifi", "add_cfg_node", node("00:17:13:aa:00:03", "C", "C2"));
        assertEquals(2, nodes().lockedIndex);
        // Deleting index 0 moves the lock from 2 to 1, so it still points at C.
        nodes().deleteNode(nodes().cfgNodes.get(0));
        assertEquals(1, nodes().lockedIndex);
        assertEquals("00:17:13:aa:00:03", nodes().cfgNodes.get(nodes().lockedIndex).bssid);
        // Deleting the locked node itself leaves no lock (-1).
        nodes().deleteNode(nodes().cfgNodes.get(1));
        assertEquals(-1, nodes().lockedIndex);
        nodes().lockedIndex = 0;
        // With only B left, deleting index 0 again leaves -1 and writes nodes_n 0.
        nodes().deleteNode(nodes().cfgNodes.get(0));
        assertEquals(-1, nodes().lockedIndex);
        // the last node gone, none is read at the next start
        assertEquals(0, new JSONObject(readFile(jsonFile("wifi_cfg_nodes"))).getInt("nodes_n"));
    }

    @Test
    public void resetAndRebootScanAgainAfterTheirTimeout() throws Exception {
        call("a_wifi", "add_cfg_node", node(DEVICE, "Dev", "Home2"));
        // Reset sets lockedConnectFlag and switches the node's new side to the given SSID with
        // password "12345678".
        assertEquals("ok", call("a_wifi", "device_to_reset", DEVICE, "DevDefault"));
        assertTrue(nodes().lockedConnectFlag);
        assertEquals("DevDefault", nodes().cfgNodes.get(0).newSsid);
        assertEquals("12345678", nodes().cfgNodes.get(0).newPwd);
        // The rescan has not happened after 52 s, but it has after 53 s.
        idle(52000);
        assertEquals(0, nodes().lastScanTime);
        idle(1000);
        assertTrue(nodes().lastScanTime > 0);

        // No reply from the access point returns "" and drops lockedConnectFlag.
        assertEquals("", call("a_wifi", "not_get_ap_reply"));
        assertFalse(nodes().lockedConnectFlag);

        // lastScanTime is cleared so that the rescan after reboot can be seen; the reboot leaves
        // no reconnect pending and scans by 48 s.
        nodes().lastScanTime = 0;
        assertEquals("ok", call("a_wifi", "device_to_reboot", DEVICE));
        assertFalse(nodes().reconnectPending);
        idle(48000);
        assertTrue(nodes().lastScanTime > 0);
    }

    @Test
    public void lockedHotspotReachedRunsThePageCallback() throws Exception {
        // The callback fires once the locked DEVICE hotspot is the one connected. Its script calls
        // the function only when the page defines it, and jsCallback is then cleared.
        call("a_wifi", "setCurConnMode", "direct", DEVICE);
        connectedTo("Dev", DEVICE, configured("Dev"));
        call("a_wifi", "check_if_conn_locked_bssid", "onLocked");
        assertEquals("if (typeof(onLocked) == \"function\") {onLocked();}", lastJs());
        assertNull(WifiAdmin.instance.jsCallback);
        call("a_wifi", "check_if_conn_locked_bssid", "again");
        // clear_js_callback drops a registered callback that has not fired.
        call("a_wifi", "clear_js_callback");
        assertNull(WifiAdmin.instance.jsCallback);
    }

    @Test
    public void passwordsAreTestedOnScannedNetworks() throws Exception {
        // The tested password is stored quoted in a new configuration, and that network is
        // enabled.
        JSONObject tested = new JSONObject(call("a_wifi", "testWifiPassword", "Home", "secret1", ""));
        int id = tested.getInt("networkId");
        WifiConfiguration home = config("Home");
        assertEquals(id, home.networkId);
        assertEquals("\"secret1\"", home.preSharedKey);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(id));
        // An SSID missing from the scan is refused, and so is the SSID written as two quote
        // characters.
        assertEquals("ssid cannot scanned", new JSONObject(call("a_wifi", "testWifiPassword", "Nowhere", "x", "")).getString("msg"));
        assertEquals("ssid is null", new JSONObject(call("a_wifi", "testWifiPassword", "\"\"", "x", "")).getString("msg"));

        // try_to_set_hotspot only writes the configuration
        JSONObject set = new JSONObject(call("a_wifi", "try_to_set_hotspot", "Dev", "devpass", "", "aa:00:00:00:00:05"));
        assertFalse(shadowOf(wifi()).isNetworkEnabled(set.getInt("networkId")));
        assertEquals("ok", call("a_wifi", "to_conn_exist_wifi", String.valueOf(set.getInt("networkId"))));
        assertTrue(shadowOf(wifi()).isNetworkEnabled(set.getInt("networkId")));

        // The configuration is found by SSID or by BSSID in upper case, and each lookup gives the
        // same id with canEdit 1. An unknown SSID gives -1.
        assertEquals("{\"networkId\":" + id + ", \"canEdit\":1}", call("a_wifi", "check_the_config", "", "Home"));
        assertEquals("{\"networkId\":" + id + ", \"canEdit\":1}", call("a_wifi", "check_the_config", "AA:BB:CC:00:00:01", ""));
        assertEquals("{\"networkId\":-1}", call("a_wifi", "check_the_config", "", "Nowhere"));
        connectedTo("Home", "aa:bb:cc:00:00:01", id);
        // Once that network is the connected one, the answer becomes "cur_connected".
        assertEquals("cur_connected", call("a_wifi", "check_the_config", "", "Home"));
        assertEquals("Home", call("a_wifi", "getCurConnSsid"));
        assertEquals("aa:bb:cc:00:00:01", call("a_wifi", "getCurConnBssid"));
        assertEquals("WIFI_STATE_CONNECTED", call("a_wifi", "getWifiStatus"));
    }

    @Test
    public void deviceNodeConnectsWithItsOwnConfiguration() throws Exception {
        call("a_wifi", "add_cfg_node", node(DEVICE, "Dev", "Home2"));
        // No password is given, so the node's old password "oldpass" is used. The new network id
        // is also stored on the node.
        JSONObject result = new JSONObject(call("a_wifi", "try_to_conn_hotspot", "Dev", "", "", DEVICE.toUpperCase()));
        WifiConfiguration dev = config("Dev");
        assertEquals(dev.networkId, result.getInt("networkId"));
        assertEquals("\"oldpass\"", dev.preSharedKey);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(dev.networkId));
        assertEquals(dev.networkId, nodes().cfgNodes.get(0).networkId);
    }

    @Test
    public void takenSsidIsCheckedThenRemoved() throws Exception {
        int current = configured("Office");
        configured("Home_v1");
        // With Home_v1 already configured, the next free name for Home is Home_v2.
        assertEquals("Home_v2", call("a_wifi", "getNewSsidWhenExist", "Home"));
        // remove_the_ssid answers "null" while no SSID has been checked.
        assertEquals("null", call("a_wifi", "remove_the_ssid"));
        // no link and no connect yet: no network is the one in use
        assertEquals(0, current);
        // Before connectedTo, even the configured Office reports not_exist.
        assertEquals("not_exist", call("a_wifi", "check_new_ssid_exist", "Office"));
        connectedTo("Office", "aa:bb:cc:00:00:07", current);
        // After connecting: an empty name gives ssid_null, an unknown one not_exist, the connected
        // network cannot_delete and another configured one can_delete.
        assertEquals("ssid_null", call("a_wifi", "check_new_ssid_exist", ""));
        assertEquals("not_exist", call("a_wifi", "check_new_ssid_exist", "Other"));
        assertEquals("cannot_delete", call("a_wifi", "check_new_ssid_exist", "Office"));
        assertEquals("can_delete", call("a_wifi", "check_new_ssid_exist", "Home_v1"));
        // The removal takes the last SSID checked (Home_v1) and leaves Office, which frees the
        // Home_v1 name again.
        assertEquals("ok", call("a_wifi", "remove_the_ssid"));
        assertNull(config("Home_v1"));
        assertNotNull(config("Office"));
        assertEquals("Home_v1", call("a_wifi", "getNewSsidWhenExist", "Home"));
    }
}
