/*
 * Tests a_wifi scanning through the page bridge: the scan callbacks, the hotspot JSON each hotspot
 * becomes, the signal filter, and the location permission (request code 9) and location settings
 * (activity result 12) flows that scanning and Wi-Fi switching wait on. start() brings up Wi-Fi
 * with three scanned hotspots that differ in SSID characters, BSSID case, security, signal and
 * frequency. Location is allowed only in the tests that need it.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

/** a_wifi scanning, the scan-results broadcast and the location requests it rests on (codes 9, 12). */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest extends WifiTestBase {

    @Before
    public void start() {
        startApp();
        wifi().setWifiEnabled(true);
        // The three hotspots cover quotes in an SSID, upper-case BSSIDs, a mixed WPA/WPA2 network,
        // an open one and a WEP one, at 5745, 2437 and 2484 MHz.
        scanned(ap("Home's \"5G\"", "AA:BB:CC:00:00:01", "[WPA-PSK-TKIP][WPA2-PSK-CCMP]", -40, 5745),
                ap("Dev", DEVICE.toUpperCase(), "[ESS]", -60, 2437),
                ap("Weak", "aa:bb:cc:00:00:03", "[WEP]", -127, 2484));
    }

    private JSONArray hotspots(String json) throws Exception {
        return new JSONObject(json).getJSONArray("hotspots");
    }

    @Test
    public void scanAnswersThePageWithStrongHotspots() throws Exception {
        allowLocation(true);
        call("a_wifi", "scanWifi", "onScan", "10");
        // The callback comes as onScan('json'), so the first 8 characters and the closing "')" are
        // removed.
        String scan = waitForJs("onScan(");
        String json = scan.substring("onScan('".length(), scan.length() - 2);
        assertEquals(3, hotspots(json).length());

        // a scan-results broadcast soon after a scan updates the page's list
        assertTrue(waitForJs("if (typeof(update_wifi_list) != 'undefined') update_wifi_list('{\"hotspots\":") != null);

        // Under the hotspots_pop callback name only one of the three hotspots comes back, the
        // DEVICE one with its BSSID in lower case.
        call("a_wifi", "scanWifi", "hotspots_pop", "10");
        String pop = waitForJs("hotspots_pop(");
        JSONArray devices = hotspots(pop.substring("hotspots_pop('".length(), pop.length() - 2));
        assertEquals(1, devices.length());
        assertEquals(DEVICE, devices.getJSONObject(0).getString("bssid"));
        // check_if_ssid_scaned answers with the BSSID of a scanned SSID, and "" for an SSID that
        // was not scanned.
        assertEquals(DEVICE, call("a_wifi", "check_if_ssid_scaned", "Dev"));
        assertEquals("", call("a_wifi", "check_if_ssid_scaned", "Nowhere"));
    }

    @Test
    public void hotspotFieldsFollowCapabilitiesAndFrequency() throws Exception {
        // A threshold of "0" keeps all three hotspots, in scan order.
        JSONArray list = hotspots(call("a_wifi", "getScanResults", "", "0"));
        assertEquals(3, list.length());
        JSONObject home = list.getJSONObject(0);
        // The quote characters are percent-encoded: ' becomes %27 and " becomes %22.
        assertEquals("Home%27s %225G%22", home.getString("ssid"));
        assertEquals("aa:bb:cc:00:00:01", home.getString("bssid"));
        assertEquals("5G", home.getString("band"));
        // Channel 149 = (5745 − 5000) / 5. Both protocols are listed, joined by "-", and their
        // ciphers are joined with no separator.
        assertEquals("149", home.getString("channel"));
        assertEquals("WPAPSK-WPA2PSK", home.getString("auth"));
        assertEquals("TKIPAES", home.getString("encrypt"));
        JSONObject dev = list.getJSONObject(1);
        // (2437 − 2407) / 5 = 6. With only [ESS], the auth is OPEN and the encrypt is NONE.
        assertEquals("2.4G", dev.getString("band"));
        assertEquals("6", dev.getString("channel"));
        assertEquals("OPEN", dev.getString("auth"));
        assertEquals("NONE", dev.getString("encrypt"));
        JSONObject weak = list.getJSONObject(2);
        // 2484 MHz gives channel 14. WEP gives no encrypt key at all.
        assertEquals("14", weak.getString("channel"));
        assertEquals("WEP", weak.getString("auth"));
        assertFalse(weak.has("encrypt"));

        // the signal filter: Robolectric gives every hotspot the same level
        ShadowWifiManager.setSignalLevelInPercent(0.05f);
        // At 5 percent every hotspot falls below a threshold of 10. A threshold of -5 keeps them,
        // and the first reports signal "4".
        assertEquals(0, hotspots(call("a_wifi", "getScanResults", "", "10")).length());
        assertEquals("4", hotspots(call("a_wifi", "getScanResults", "", "-5")).getJSONObject(0).getString("signal"));
        ShadowWifiManager.setSignalLevelInPercent(1f);

        // A single protocol keeps its dash ("WPA2-PSK"). 5500 MHz gives (5500 − 5000) / 5 = 100
        // and 5180 MHz gives 36.
        scanned(ap("A", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 5500), ap("B", "aa:00:00:00:00:02", "[WPA-PSK-TKIP]", -40, 5180),
                ap("C", "aa:00:00:00:00:03", "[WPA2-PSK-CCMP]", -40, 5900));
        list = hotspots(call("a_wifi", "getScanResults", "", "0"));
        assertEquals("100", list.getJSONObject(0).getString("channel"));
        assertEquals("WPA2-PSK", list.getJSONObject(0).getString("auth"));
        assertEquals("AES", list.getJSONObject(0).getString("encrypt"));
        assertEquals("36", list.getJSONObject(1).getString("channel"));
        assertEquals("WPA-PSK", list.getJSONObject(1).getString("auth"));
        assertEquals("TKIP", list.getJSONObject(1).getString("encrypt"));
        assertEquals("-1", list.getJSONObject(2).getString("channel"));
        assertEquals("2.4G", list.getJSONObject(2).getString("band"));
    }

    @Test
    public void locationPermissionThenScan() throws Exception {
        // no location permission: the scan waits for code 9
        call("a_wifi", "scanWifi", "onScan", "10");
        // Without permission the callback is still called, with no argument.
        assertEquals("onScan()", waitForJs("onScan("));
        allowLocation(true);
        // Granting code 9 lets the waiting scan run.
        activity.onRequestPermissionsResult(9, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // the scan it starts ends with the scan-results broadcast
        assertTrue(waitForJs("if (typeof(update_wifi_list) != 'undefined') update_wifi_list('") != null);
    }

    @Test
    public void locationServiceOffOpensItsSettingsThenWifi() throws Exception {
        wifi().setWifiEnabled(false);
        allowLocation(false);
        call("a_wifi", "openWifi");
        // With location off, opening Wi-Fi first starts the location settings screen, and Wi-Fi
        // stays off until result 12 arrives with location on.
        waitFor(() -> nextStarted("android.settings.LOCATION_SOURCE_SETTINGS") != null);
        assertFalse(wifi().isWifiEnabled());
        allowLocation(true);
        activity.onActivityResult(12, Activity.RESULT_OK, null);
        assertTrue(wifi().isWifiEnabled());

        call("a_wifi", "closeWifi");
        assertFalse(wifi().isWifiEnabled());
        assertEquals("WIFI_STATE_DISABLED", call("a_wifi", "getWifiStatus"));
        call("a_wifi", "openWifi");
        waitFor(() -> wifi().isWifiEnabled());
        assertEquals("WIFI_STATE_ENABLED", call("a_wifi", "getWifiStatus"));
    }

    @Test
    public void hiddenBssidAsksLocationThenChecksConnectionMode() throws Exception {
        connectedTo("Home", "02:00:00:00:00:00", 1);
        assertEquals("", call("a_wifi", "getCurConnBssid"));
        // 02:00:00:00:00:00 is reported as an empty BSSID. The test waits until
        // WifiAdmin.instance.wifiAction reads 3 before granting code 9.
        waitFor(() -> app.update.WifiAdmin.instance.wifiAction == 3);
        allowLocation(true);
        activity.onRequestPermissionsResult(9, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("if (typeof(check_conn_mode) != 'undefined') {check_conn_mode();}", lastJs());

        // Result 13 makes the page's _re_connect_wifi run, when the page defines it.
        activity.onActivityResult(13, Activity.RESULT_OK, null);
        assertEquals("if (typeof(_re_connect_wifi) != 'undefined') _re_connect_wifi()", lastJs());
    }
}
