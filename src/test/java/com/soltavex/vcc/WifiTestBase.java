/*
 * Helpers for Robolectric tests that put the shadowed Wi-Fi, location and connectivity services
 * into known states before the code under test reads them. A saved network's id from configured
 * can be passed to connectedTo so that the connection info and the saved list match. Scan results
 * come from ap and are installed with scanned. node builds a node JSON string for tests to feed
 * in.
 */
package com.soltavex.vcc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** Robolectric's Wi-Fi, location and connectivity services, set up as a phone would have them. */
public abstract class WifiTestBase extends AppTestBase {
    protected static final String DEVICE = "00:17:13:aa:00:01";

    protected WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The permission is granted whatever the flag is, and the network and GPS providers are both
     * switched to the same value.
     */
    protected void allowLocation(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    protected static ScanResult ap(String ssid, String bssid, String caps, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, caps, level, frequency);
    }

    /**
     * Replaces any earlier scan list; calling with no arguments leaves an empty list.
     */
    protected void scanned(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    protected int configured(String ssid) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration holds plain SSIDs in double quotes, so "Home" is stored as "\"Home\"".
        conf.SSID = "\"" + ssid + "\"";
        return wifi().addNetwork(conf);
    }

    /**
     * Also marks the active network as a connected Wi-Fi network, so connectivity checks agree
     * with the WifiInfo.
     */
    protected void connectedTo(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the Wi-Fi type, subtype 0 and available set to true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The arguments go in as they are, so they must hold no quotes or backslashes for the result
     * to stay valid JSON. The passwords and auth types are fixed.
     */
    protected String node(String bssid, String oldSsid, String newSsid) {
        return "{\"bssid\":\"" + bssid + "\",\"old_ssid\":\"" + oldSsid + "\",\"old_pwd\":\"oldpass\",\"old_auth\":\"WPA2PSK\","
                + "\"new_ssid\":\"" + newSsid + "\",\"new_pwd\":\"newpass\",\"new_auth\":\"WPA2PSK\"}";
    }
}
