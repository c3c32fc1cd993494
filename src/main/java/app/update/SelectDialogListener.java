/*
 * Handles a choice from a five-item Wi-Fi dialog for one configured node and SSID, acting through
 * the owning WebJsBridge's wifiController, handler and callJs. Items 0 and 1 set the node's
 * new-config flag to true or false and reconnect, item 2 retries after 30 seconds, item 3 asks the
 * main handler to open Wi-Fi settings, and item 4 deletes the node and reports the SSID to the
 * page. An index of -1 skips every node action, but item 3 and the page report still run.
 */
package app.update;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SelectDialogListener implements DialogInterface.OnClickListener {
    public final int index;
    public final WebJsBridge owner;
    public final String ssid;

    public SelectDialogListener(WebJsBridge webJsBridge, int index, String ssid) {
        owner = webJsBridge;
        this.index = index;
        this.ssid = ssid;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        Log.v("DEV_DEBUG", "SelectDialogOnClickListener.OnOkClickListener: which=" + which);
        // which is the position of the chosen list item
        if (which == 0) {
            if (index != -1) {
                owner.wifiController.setCnodeNewCfg(true, index);
                owner.wifiController.tryToConnect(index);
            }
        } else if (which == 1) {
            if (index != -1) {
                owner.wifiController.setCnodeNewCfg(false, index);
                owner.wifiController.tryToConnect(index);
            }
        } else if (which == 2) {
            if (index != -1) {
                // new Handler() uses the looper of the thread running onClick, so the reconnect
                // runs there 30 000 ms later even after the dialog has closed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        owner.wifiController.tryToConnect(index);
                    }
                }, 30000);
            }
        } else if (which == 3) {
            Bundle b = new Bundle();
            // Code 11 makes MessageHandler open Wi-Fi settings with request code 13; the empty
            // bundle carries no data.
            Message msg = owner.handler.obtainMessage(11);
            msg.setData(b);
            msg.sendToTarget();
        } else if (which == 4) {
            Log.v("DEV_DEBUG", "showWifiCfgSelect_ex: cfg_node_index=" + index + ", connSsid=" + ssid);
            if (index != -1) {
                owner.wifiController.nodes.deleteNode(owner.wifiController.nodes.cfgNodes.get(index));
            }
            String jsSsid = escapeJs(ssid);
            // Calls _werr when the page defines it; otherwise it navigates to wifi_set.html with
            // the SSID and isErr=1. Both places use the same escaped SSID.
            String js = "if (typeof(_werr) != 'undefined') _werr('" + jsSsid + "'); else window.location.href = 'wifi_set.html?ssid=" + jsSsid + "&isErr=1';";
            owner.callJs("", js);
        }
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first so the escapes added afterwards are not doubled again. For
        // example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
