/*
 * Registers itself in its constructor for four Wi-Fi and connectivity broadcasts and acts on
 * MainActivity's active controller. Network-state and connectivity changes update the "network
 * unavailable" text only when WifiAdmin.checkConnection agrees with the broadcast, and the agreed
 * value is cached in connected. A connectivity gain with Wi-Fi enabled also reads the MAC address
 * and starts the service. Scan results either answer a recent page request with a JSON list or
 * refresh the node scan list. Authentication failures are limited to one per 25 seconds and
 * reported as a password error for the affected SSID.
 */
package app.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.soltavex.vcc.MainActivity;
import com.soltavex.vcc.R;

public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * Last state that both a broadcast and checkConnection agreed on; it starts as false.
     */
    public boolean connected = false;
    public WifiAdmin wifiAdmin = null;

    public WifiStateReceiver(Activity activity) {
        wifiAdmin = WifiAdmin.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registration is tied to the activity context passed in.
        activity.registerReceiver(this, filter);
    }

    public void onReceive(Context context, Intent intent) {
        boolean flag = false;
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
            NetworkInfo nwinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State ns = null;
            if (nwinfo != null) {
                ns = nwinfo.getState();
                // Only CONNECTED counts as connected; CONNECTING and every other state count as
                // not connected.
                if (ns == NetworkInfo.State.CONNECTED) {
                    flag = true;
                } else {
                    flag = false;
                }
                // Acts only on a change. For example, with connected false, a CONNECTED broadcast
                // gives flag true. If checkConnection(true) also returns true, the text is hidden
                // and connected becomes true. If it returns false, nothing changes and the next
                // broadcast tries again.
                if (connected != flag) {
                    boolean connected_new = wifiAdmin.checkConnection(true);
                    if (connected_new == flag) {
                        MainActivity.activeController.updateUnavailableText(flag);
                        connected = flag;
                    }
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) {
            // Any active network counts here, not only Wi-Fi.
            flag = MainActivity.activeController.isNetworkAvailable();
            // state.busy turns true once startService has requested the bind, so this path runs at
            // most until the first bind request.
            if (flag && !MainActivity.activeController.state.busy && wifiAdmin.wifiManager.isWifiEnabled()) {
                Log.v("DEV_DEBUG", "[MSG_CONNECTIVITY_CHANGE] isWifiEnabled");
				
                wifiAdmin.getMacAddress();
                MainActivity.activeController.startService();
				
                Log.v("DEV_DEBUG", "MSG_CONNECTIVITY_CHANGE start_service() over!");
            }
            // The cached state and the text change only when checkConnection confirms the new
            // value.
            if (connected != flag) {
                boolean connected_new = wifiAdmin.checkConnection(true);
                if (connected_new == flag) {
                    MainActivity.activeController.updateUnavailableText(flag);
                }
                if (connected_new == flag) {
                    connected = flag;
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            // The extra defaults to true when absent; false means the scan failed and the results
            // are stale.
            boolean results_updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
            if (results_updated) {
                if (wifiAdmin.wifiAction == 2) {
                    // Resetting wifiAction to 0 lets only the first set of results take this path.
                    wifiAdmin.wifiAction = 0;
                    long seconds = wifiAdmin.nodes.nowSeconds();
                    // The page is answered only within 180 seconds of lastActionTime. For example,
                    // with lastActionTime 1000, a result at 1150 sends the JSON and returns, while
                    // one at 1200 falls through to updateScanList.
                    if (seconds < wifiAdmin.lastActionTime + 180) {
                        Log.v("DEV_DEBUG", "[dev] update_scan_list: to runJsFunc update_wifi_list()");
                        String js = "if (typeof(update_wifi_list) != 'undefined') update_wifi_list('" + wifiAdmin.makeWifiListJson(10, "") + "')";
                        WebViewHost.evaluateJs("", js);
                        return;
                    }
                }
                wifiAdmin.nodes.updateScanList(true);
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            // Only WifiManager.ERROR_AUTHENTICATING (1) is handled; a missing extra reads as -1
            // and is ignored.
            if (error == 1) {
                SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Only a supplicant state that maps to DISCONNECTED is treated as a password
                // error.
                NetworkInfo.DetailedState state_ex = WifiInfo.getDetailedStateOf(supplicantState);
                Log.v("DEV_DEBUG", "WifiManager.ERROR_AUTHENTICATING...");
				String ssidName = wifiAdmin.getSsid();
                if (TextUtils.isEmpty(ssidName))
                    return;
                Log.v("DEV_DEBUG",
                        "WifiManager.ERROR_AUTHENTICATING: ssidName=" +
                        ssidName + ", error=" + error + ", state=" + state_ex);
                if (state_ex == NetworkInfo.DetailedState.DISCONNECTED) {
                    Log.v("DEV_DEBUG", "WifiManager.ERROR_AUTHENTICATING: password error!");
					
                    int len = ssidName.length();
					// Strips the double quotes Android puts around SSIDs, so "\"Home\"" becomes
					// "Home". The length check keeps a lone quote character from reaching
					// substring(1, 0), which would throw.
					if (len >= 2 && ssidName.startsWith("\"") && ssidName.endsWith("\"")) {
						ssidName = ssidName.substring(1, len - 1);
					}
					
                    if (TextUtils.isEmpty(ssidName))
                        return;
                    WifiAdmin.NodeMonitor nodes = wifiAdmin.nodes;
                    long seconds = nodes.nowSeconds();
                    Log.v("DEV_DEBUG", "[dev] conn_pwd_error: last_conn_pwd_err_timespan=" +
                            nodes.lastPasswordErrorTime + ", now=" + seconds + ", diff=" + (seconds - nodes.lastPasswordErrorTime));
                    // Limits reports to one per 25 seconds. If the last report was at 100, an
                    // error at 120 is ignored, while one at 125 is handled and becomes the new
                    // mark.
                    if (seconds < nodes.lastPasswordErrorTime + 25)
                        return;
                    nodes.lastPasswordErrorTime = seconds;
                    Log.v("DEV_DEBUG", "[dev] conn_pwd_error: last_conn_pwd_err_timespan=" + nodes.lastPasswordErrorTime + ", locked_conn_index=" + nodes.lockedIndex);
                    // With no locked node, an unknown SSID is looked up from lockedNetworkId when
                    // one is set. The error is then shown with lockedIndex, which may be -1.
                    if (TextUtils.isEmpty(nodes.lockedBssid) || nodes.lockedIndex == -1) {
                        if (TextUtils.isEmpty(ssidName) || "<unknown ssid>".equals(ssidName)) {
                            if (nodes.lockedNetworkId != -1) {
                                ssidName = wifiAdmin.getSsidById(nodes.lockedNetworkId);
                                Log.v("DEV_DEBUG", "[dev] conn_pwd_error: connSsid=" + ssidName + ", locked_conn_networkId=" + nodes.lockedNetworkId);
                            }
                        }
                        nodes.showWifiError(ssidName, nodes.lockedIndex);
                    } else {
                        // Here lockedIndex is not -1, and it must be a valid position in cfgNodes.
                        WifiAdmin.NodeMonitor.CfgNode node = nodes.cfgNodes.get(nodes.lockedIndex);
                        // When the locked BSSID differs from the node's, only a toast is shown and
                        // the node is left unchanged.
                        if (!nodes.lockedBssid.equals(node.bssid)) {
                            Toast toast = Toast.makeText(wifiAdmin.context.getApplicationContext(), "[" + ssidName + "]" + wifiAdmin.context.getString(R.string.WifiPasswordError), Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        }
                        Log.v("DEV_DEBUG", "[dev] conn_pwd_error: locked_conn_index=" + nodes.lockedIndex);
                        // A node without a network id gets a rescan instead of an error dialog.
                        if (node.networkId == -1) {
                            Log.v("DEV_DEBUG", "[dev] conn_pwd_error: to run update_scan_list() ...");
                            nodes.updateScanList(false);
                        } else {
                            if (TextUtils.isEmpty(ssidName) || "<unknown ssid>".equals(ssidName)) {
                                // When the system reports no usable SSID, the node's newSsid is
                                // used instead.
                                ssidName = nodes.cfgNodes.get(nodes.lockedIndex).newSsid;
                            }
                            nodes.showWifiError(ssidName, nodes.lockedIndex);
                        }
                    }
                }
            }
        }
    }
}
