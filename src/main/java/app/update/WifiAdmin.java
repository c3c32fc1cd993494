/*
 * Manages the phone's Wi-Fi for a page shown in a WebView: it turns Wi-Fi on after a location
 * check, writes network configurations, connects to them and reports back to the page by
 * evaluating JavaScript through WebViewHost. A single shared WifiAdmin, built by getInstance from
 * an Activity context, owns the system managers and one NodeMonitor. The NodeMonitor keeps a
 * persisted list of per-BSSID old and new hotspot settings in ConfigStore under the key
 * wifi_cfg_nodes. A locked BSSID and index in NodeMonitor drive the reconnect loop: updateScanList
 * and checkConnection compare the current connection against the lock, pick the matching old or
 * new settings, call configureNetwork and then connectNetwork, and reschedule themselves through a
 * Handler until connected. The remaining public methods answer page queries with JSON strings
 * built from scan results and saved configurations.
 */
package app.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.soltavex.vcc.App;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
    WiFi 管理: 扫描, 配置, 连接热点
*/
public class WifiAdmin
{
    /**
     * Filled by getInstance and read by the static getSecurity, so getSecurity depends on
     * getInstance having run first.
     */
    public static WifiAdmin instance = null;
    //
    public Context context = null;
    public Context appContext = null;
    public WifiManager wifiManager = null;
    public WifiInfo   connInfo = null;
    public ConnectivityManager connManager = null;
    //
    public  ConfigStore configStore = null;
    //
    public NodeMonitor nodes = null;
    public NetworkChecker netChecker = null;
    //
    public String jsCallback     = null;
    /**
     * Set by updateScanList to the password of whichever settings it chose for the locked hotspot.
     */
    public String password      = null;
    /**
     * SSID of the locked hotspot as last seen in scan results, set by updateScanList.
     */
    public String hotspotSsid   = null;
    public Activity activity     = null;
    /**
     * Reflective WifiManager method found by connectNetwork on releases before Android 8.0 and
     * cached here, so the lookup runs only until one is found; null until then.
     */
    public Method   connectMethod = null;
    public int      wifiAction = 0;
    //
    public long     lastActionTime = 0;

    /**
     * Requires an Activity context, since it is cast to Activity for permission requests and
     * activity results. configStore must be assigned before NodeMonitor is built, because the
     * NodeMonitor constructor reads the saved node list from it. The final openWifi call may start
     * a permission request or open the location settings instead of enabling Wi-Fi.
     */
    public WifiAdmin(Context ctx)//the constructor
    {
        context   = ctx;
        appContext = context.getApplicationContext();

        activity = (Activity)context;
        jsCallback = null;
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        connInfo = null;
        if (wifiManager != null){
            connInfo = wifiManager.getConnectionInfo();
        }

        configStore = ConfigStore.getInstance();

        nodes = new NodeMonitor();

        netChecker = new NetworkChecker();
        //
        openWifi();
    }

    /**
     * Lazily creates the shared instance; synchronized so two threads cannot both build one. The
     * context of the first call is kept, and the argument of every later call is ignored.
     */
    public static synchronized WifiAdmin getInstance(Context context)
    {
        if (instance != null){
            return instance;
        }
        instance = new WifiAdmin(context);
        return instance;
    }
    /**
        class NetworkChecker - 网络检查器
        1. 通过 isConnectedWifi(...) 方法判断 wifi 是否已连接
    */
    public final class NetworkChecker
    {
        public String lastSsid = null;
        public int lastNetworkId = -1;

        /**
         * True only when the active network is fully connected and of Wi-Fi type; a connected
         * mobile network, or a Wi-Fi network still authenticating, gives false. queryNetwork uses
         * it to confirm that a matching SSID or BSSID is actually in use.
         */
        public final boolean isConnectedWifi()
        {
            NetworkInfo aNetworkInfo = null;
            aNetworkInfo = connManager.getActiveNetworkInfo();
            if (aNetworkInfo == null) 
            {
                Log.v("MIRA_DEBUG", "[mira] checkWifiConnection:  aNetworkInfo == null, return false");
                return false;
            }
            return (aNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED &&
                    aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }
    /**
        class NodeMonitor - WiFi 节点监控器
        1. 内部类: WifiAdmin.NodeMonitor.CfgNode 
        2. 一个实例 -- this.WifiAdmin.nodes
        3. 成员字段 cfgNodes, 用作 CfgNode 列表(存储热点)
    */
    public final class NodeMonitor
    {
        /**
         * When non-empty, updateScanList uses it as a last resort for a locked hotspot that has no
         * node: it writes a WPA2 configuration under this SSID and clears the field once that
         * write succeeds.
         */
        public String  defaultSsid = "";//预定ssid
        public String  lastBssid   = null;//最后一次连接成功的 bssid
        /**
         * BSSID the monitor tries to keep the phone on; an empty value means no lock. It is
         * compared to lower-cased BSSIDs from scans and from the connection info, so it must be
         * stored in lower case to match.
         */
        public String  lockedBssid = null;
        /**
         * When set, updateScanList checks the lock only after lockTime + lockExpire seconds.
         * checkConnection and updateScanList clear all three fields once the locked hotspot is
         * reached.
         */
        public boolean lockedConnectFlag = false;
        /**
         * Android network id last used to reach the locked hotspot; checkConnection replaces it
         * with the id of the live connection once the lock is reached.
         */
        public int     lockedNetworkId = -1;//锁网络 ID
        /**
         * Position of the locked node in cfgNodes, or -1. deleteNode shifts it when an earlier
         * node is removed, and the goNow pass of updateScanList skips this position.
         */
        public int     lockedIndex;
        /**
         * Id passed to the most recent connectNetwork call, recorded before the attempt.
         */
        public int     pendingNetworkId = -1;
        public long    lockTime = 0;
        public long    lockExpire = 0;
        public long    lastUpdateTime = 0;//最后一次连接网络的 时间(s)

        public ArrayList<CfgNode> cfgNodes = null;//配置节点列表
        public long    lastPasswordErrorTime = 0;
        public long    lastScanTime = 0;
        /**
         * When true, reaching the locked hotspot also calls the page's init_reconnect_ap(10) once
         * and then clears this flag.
         */
        public boolean reconnectPending = false;

        public NodeMonitor()
        {
            // Seconds since the epoch, taken once so every loaded node is tested for expiry
            // against the same instant.
            long cur_time = nowSeconds();
            ConfigStore.Record[] nodes_rs = null;
            //
            cfgNodes = new ArrayList<CfgNode>();
            //----------------------------------
            //get_wifi_cfg_nodes(...)
            try {
                String nodes_json = configStore.readJsonFile("wifi_cfg_nodes");
                // A missing or empty stored value gives an empty node list. A parse error is
                // recorded in configStore.errorInfo (type 8, code 116) instead of being thrown.
                if (!TextUtils.isEmpty(nodes_json)){
                    JSONObject nodes_obj = new JSONObject(nodes_json);
                    // nodes_n drives the loop, so the nodes array must hold at least that many
                    // entries.
                    int nodes_n = nodes_obj.getInt("nodes_n");
                    if (nodes_n > 0){
                        nodes_rs = new ConfigStore.Record[nodes_n];
                        JSONArray nodes_array = nodes_obj.getJSONArray("nodes");
                        for (int k=0; k < nodes_n; k++){
                            ConfigStore.Record rs = new ConfigStore.Record();
                            nodes_rs[k] = rs;
                            JSONObject node_obj = nodes_array.getJSONObject(k);
                            rs.addTime = node_obj.getLong("add_time");
                            rs.bssid = node_obj.getString("bssid");
                            rs.oldSsid = node_obj.getString("old_ssid");
                            rs.oldPwd = node_obj.getString("old_pwd");
                            rs.oldAuth = node_obj.getString("old_auth");
                            rs.newSsid = node_obj.getString("new_ssid");
                            rs.newPwd = node_obj.getString("new_pwd");
                            rs.newAuth = node_obj.getString("new_auth");
                        }
                    }
                }else{
                    // An empty stored value yields a zero-length array, and a nodes_n of 0 or less
                    // leaves nodes_rs null; both end with an empty list.
                    nodes_rs = new ConfigStore.Record[0];
                }
            } catch (JSONException ex) {
                ErrorInfo err = configStore.errorInfo;
                err.type = 8;
                err.code = 116;
                err.detail = "get_wifi_cfg_nodes";
            }
            if (nodes_rs!=null && nodes_rs.length>0){
                CfgNode cn = null;
                int i = 0;
                int n = nodes_rs.length;
                for (i=0; i < n; i++){
                    cn = new CfgNode(nodes_rs[i]);
                    // A node is expired once NODE_MAX_KEEP_SEC seconds have passed since addTime:
                    // a node with addTime 1000 counts as expired at 260200 and later. Expired
                    // nodes are kept unless the list is too long.
                    cn.expired = (cur_time >= cn.addTime + (NODE_MAX_KEEP_SEC));
                    cfgNodes.add(cn);
                }
                //----------------
                int nodes_n = cfgNodes.size();
                int j = 0;
                // Pruning happens only when more than 100 nodes are loaded. It then removes every
                // expired node, so the list can stay above 100 if few are expired. Each deleteNode
                // call rewrites the stored list.
                if (nodes_n > 100){//超过100个，要移除过期节点
                    // from the end, so that a removal moves no node still to be checked
                    for (j=nodes_n - 1; j >= 0; j--){
                        cn = cfgNodes.get(j);
                        if (cn.expired){
                            deleteNode(cn);
                        }
                    }
                }
            }
            //----------------------------------
            lockedIndex = -1;
            lockedBssid = "";
        }
        //
        public final void runJsCallback()
        {
            Log.v("MIRA_DEBUG", "[mira] update_scan_list: runJsFunc may run jsCallback()");
            // Nothing happens when no callback name is set. For a name such as onReady the page
            // receives if (typeof(onReady) == "function") {onReady();}, so a name that is not
            // defined as a function is skipped by the page instead of throwing. The name is
            // cleared afterwards, so the callback runs only once.
            if (!TextUtils.isEmpty(jsCallback))
            {
                Log.v("MIRA_DEBUG", "[mira] update_scan_list: if (typeof(" + jsCallback + ") == \"function\") {" +
                    jsCallback + "();}");
                final String _js = "if (typeof(" + jsCallback + ") == \"function\") {" +
                    jsCallback + "();}";
                WebViewHost.evaluateJs("", _js);
                jsCallback = null;
            }
        }
        //
        public final boolean checkNotConnectedLocked()
        {
            // Returns true when the phone is not on the locked hotspot: no current BSSID, or a
            // BSSID different from lockedBssid, including when the lock is empty. When the phone
            // is on the locked hotspot it returns false, and if the link is fully connected it
            // also lets onHotspotConnected drop a node whose new settings are now in use.
            boolean needToConnectLocked = false;
            String cur_bssid = getBssid();
            if (TextUtils.isEmpty(cur_bssid))
                return true;
            //
            cur_bssid = cur_bssid.toLowerCase();
            if (cur_bssid.equals(lockedBssid))
            {//已连接到锁定的热点
                // checkConnection(false) sends nothing to the page, but it may itself run
                // onHotspotConnected and the lock-reached handling before the call below.
                boolean connected = checkConnection(false);
                if (connected)
                {
                    String connSsid = getSsid();
                    onHotspotConnected(cur_bssid, connSsid);
                }
            }
            else
            {//未连接到锁定的热点
                Log.v("MIRA_DEBUG", "[mira] check_if_not_connect_locked_bssid: cur_bssid=" + cur_bssid +
                    ", locked_connect_bssid=" + lockedBssid);
                needToConnectLocked = true;
            }
            return needToConnectLocked;
        } 
        //
        public final long nowSeconds(){
            // Whole seconds since the epoch; addTime, lockTime, lockExpire, lastScanTime and
            // lastUpdateTime all use this unit.
            return (System.currentTimeMillis() / 1000);
        }
        //
        public final boolean isDeviceBssid(String bssid)
        {
            // Device hotspots are recognised only by this BSSID prefix, in colon-separated form.
            return (!TextUtils.isEmpty(bssid) && (bssid.startsWith("00:17:13:")));
        } 
        //
        public final void postTask(ScanTask runnable, long delay)
        {
            final ScanTask task = runnable;
            // A Handler created without a Looper argument binds to the calling thread's Looper, so
            // postTask must be called from a thread that has one, such as the main thread. The
            // task then runs on that thread after delay milliseconds.
            Handler postHandler = new Handler();
            postHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    task.run();
                }
            }, delay);
        }
        //
        public final void showWifiError(String ssid, int i)
        {
            Log.v("MIRA_DEBUG", "_run_js_wifi_set: connSsid=" + ssid + ", cfg_node_index=" + i);
            // Builds one JavaScript statement. If the page defines _werr, it is called with the
            // escaped SSID, plus the node index as a string when i is not -1; otherwise the page
            // navigates to wifi_set.html with isErr=1. For ssid Home and i 2, the fallback URL is
            // wifi_set.html?ssid=Home&cfg_node=2&isErr=1.
            StringBuilder sb = new StringBuilder();
            String jsSsid = escapeJs(ssid);
            sb.append("if (typeof(_werr) != 'undefined') _werr('");
            sb.append(jsSsid);
            if (i==-1){
                sb.append("'); else window.location.href = 'wifi_set.html?ssid=");
                sb.append(jsSsid);
            }else{
                sb.append("', '");
                sb.append(i);
                sb.append("'); else window.location.href = 'wifi_set.html?ssid=");
                sb.append(jsSsid);
                sb.append("&cfg_node=");
                sb.append(i);
            }
            sb.append("&isErr=1';");
            //
            WebViewHost.evaluateJs("", sb.toString()); 
        }
        /**
            删除节点并保存节点列表
        */
        public boolean deleteNode(CfgNode the_node)
        {
            Log.v("MIRA_DEBUG", "[mira] deleteCNode: node.bssid=" + the_node.bssid);
            // The index is taken before removal so lockedIndex can follow the list. A lock after
            // the removed node moves down by one (5 becomes 4 when node 2 goes), and removing the
            // locked node itself clears the lock to -1. the_node is expected to be in cfgNodes.
            int node_index = cfgNodes.indexOf(the_node);//节点在列表中的位置
            if (lockedIndex != node_index)
            {
                if (lockedIndex > node_index)
                {
                    lockedIndex--;
                }
            }
            else
            {
                lockedIndex = -1;
            }
            Log.v("MIRA_DEBUG", "deleteCNode_ex: index=" + node_index + ", locked_conn_index=" + lockedIndex);
            //
            cfgNodes.remove(the_node);//
            //
            return saveNodes();//
        }
        /**
            保存节点列表
        */
        public final boolean saveNodes()
        {
            // Rewrites the whole list in list order on every call. Returns the result of
            // writeJsonFile, or false when building the JSON fails, in which case
            // configStore.errorInfo is set the same way the loader sets it.
            int nodes_n = cfgNodes.size();
            //
            CfgNode cn = null;
            int i=0;
            boolean saved = false;
            // Only the stored fields are copied. Runtime state such as expired, useNew and
            // networkId is not saved, so after a reload every node starts with its old settings
            // selected.
            ConfigStore.Record[] nodes_rs = new ConfigStore.Record[nodes_n];
            for (i=0; i < nodes_n; i++){
                nodes_rs[i] = new ConfigStore.Record();
                cn = cfgNodes.get(i);
                nodes_rs[i].addTime = cn.addTime;
                nodes_rs[i].bssid = cn.bssid;
                nodes_rs[i].oldSsid = cn.oldSsid;
                nodes_rs[i].oldPwd = cn.oldPwd;
                nodes_rs[i].oldAuth = cn.oldAuth;
                //
                nodes_rs[i].newSsid = cn.newSsid;
                nodes_rs[i].newPwd = cn.newPwd;
                nodes_rs[i].newAuth = cn.newAuth;
            }
            //set_wifi_cfg_nodes(...)
            try {
                // The keys and field mapping here must stay the same as the loader in the
                // NodeMonitor constructor.
                JSONObject nodes_obj = new JSONObject();
                nodes_obj.put("nodes_n", nodes_n);
                if (nodes_n > 0){
                    JSONArray nodes_array = new JSONArray();
                    for (i=0; i < nodes_n; i++){
                        ConfigStore.Record rs = nodes_rs[i];
                        JSONObject node_obj = new JSONObject();
                        node_obj.put("add_time", rs.addTime);
                        // putOpt leaves out a key whose value is null, while the loader reads
                        // every key with getString. All string fields must therefore be non-null
                        // for the saved list to load back.
                        node_obj.putOpt("bssid", rs.bssid);
                        node_obj.putOpt("old_ssid", rs.oldSsid);
                        node_obj.putOpt("old_pwd", rs.oldPwd);
                        node_obj.putOpt("old_auth", rs.oldAuth);
                        node_obj.putOpt("new_ssid", rs.newSsid);
                        node_obj.putOpt("new_pwd", rs.newPwd);
                        node_obj.putOpt("new_auth", rs.newAuth);
                        nodes_array.put(i, node_obj);
                    }
                    nodes_obj.put("nodes", nodes_array);
                }
                // The nodes array is written only when nodes_n is positive, and the loader reads
                // it only in that case too, so an empty list is stored as just nodes_n 0.
                saved = configStore.writeJsonFile("wifi_cfg_nodes", nodes_obj.toString());
            } catch (JSONException ex) {
                ErrorInfo err = configStore.errorInfo;
                err.type = 8;
                err.code = 116;
                err.detail = "set_wifi_cfg_nodes";
            }
            return saved;
        }
        //
        public final void onHotspotConnected(String bssid, String ssid)
        {
            // Does nothing unless both values are non-empty. When the node for this BSSID has its
            // new settings selected and the connected SSID equals newSsid, the node is removed and
            // the list is saved. A connection on the old SSID keeps the node.
            if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid)){
                Log.v("MIRA_DEBUG", "_hotspot_connect_ok: to run _hotspot_connect_ok(), bssid=" + bssid + ", ssid=" + ssid);
                CfgNode the_node = findNodeByBssid(bssid);
                if (the_node != null){
                    if ((the_node.useNew) && ssid.equals(the_node.newSsid)){//当前是新配置; 删除旧配置;
                        deleteNode(the_node);
                    }
                }
            }
        }
        //
        public class CfgNode
        {//---- 配置节点类; 一个 bssid 最多一组 旧配置 和 一组新配置. ---
            /**
             * Lower-case BSSID that identifies the node. findNodeByBssid lower-cases its argument
             * but compares it to this value exactly as stored.
             */
            public String  bssid   = "";
            public String  oldSsid = "";
            public String  oldPwd  = "";
            public String  oldAuth = "";
            public String  newSsid = "";
            public String  newPwd  = "";
            public String  newAuth = "";
            /**
             * Seconds since the epoch when the node was added; the NodeMonitor constructor tests
             * it against NODE_MAX_KEEP_SEC.
             */
            public long    addTime = 0;
            //--------------------------
            public boolean expired = false;
            //--------------------------
            public  boolean useNew  = false;
            /**
             * Android network id of the currently selected settings, or -1 when none has been
             * written yet; tryConnect treats -1 as not yet configured.
             */
            public  int     networkId    = -1;
            //
            public boolean ssidChanged = true;
            //--------------------------
            public int oldNetworkId = -1;
            //
            public int useNewConfig(int lockedIndex){
                Log.v("MIRA_DEBUG", "[mira] use_new_cfg ...");
                // Resetting networkId first means it stays -1 if configureNetwork fails. A
                // lockedIndex of -1 leaves the monitor's lock untouched, which is how
                // updateScanList switches a node other than the locked one without moving the
                // lock.
                networkId = -1;
                useNew = true;
                //
                if (lockedIndex != -1){
                    NodeMonitor.this.lockedIndex = lockedIndex;
                }
                networkId = configureNetwork(newSsid, newPwd, newAuth);
                Log.v("MIRA_DEBUG", "[mira] use_new_cfg: networkId=" + networkId +
                    ", index=" + lockedIndex);
                return networkId;
            }
            //
            public int useOldConfig(int lockedIndex){
                Log.v("MIRA_DEBUG", "[mira] use_old_cfg ...");
                // When oldNetworkId is not -1 it is returned as is, without writing a
                // configuration or changing useNew and networkId.
                int result = oldNetworkId;
                if (result == -1){
                    networkId = -1;
                    useNew = false;
                    if (lockedIndex != -1){
                        NodeMonitor.this.lockedIndex = lockedIndex;
                    }
                    // Writes or overwrites the Android configuration for oldSsid; the result, -1
                    // on failure, becomes networkId.
                    result = configureNetwork(oldSsid, oldPwd, oldAuth);
                    networkId = result;
                }
                Log.v("MIRA_DEBUG", "[mira] use_old_cfg: networkId=" + result +
                    ", index=" + lockedIndex);
                return result;
            }

            /**
             * Returns the network id to use for connSsid, or -1. A node with no network yet is
             * configured with its selected settings. A configured node whose SSID changed switches
             * sides when connSsid is the other side's SSID: with useNew set and connSsid equal to
             * oldSsid, the old settings are selected. Otherwise try_once is false, an existing
             * Android configuration for connSsid is reused, and the selected settings are written
             * only if none exists.
             */
            public int tryConnect(String connSsid, int lockedIndex){
                int networkID;
                boolean try_once = true;
                if (TextUtils.isEmpty(connSsid))
                    return -1;
                //
                networkID = -1;
                if (networkId == -1){
                    if (this.useNew){
                        Log.v("MIRA_DEBUG", "[mira] 1. try_to_connect: to use_new_cfg()");
                        networkID = useNewConfig(lockedIndex);
                    }else{
                        Log.v("MIRA_DEBUG", "[mira] 2. try_to_connect: to use_old_cfg()");
                        networkID = useOldConfig(lockedIndex);
                    }
                }else{
                    if (this.ssidChanged)
                    {
                        if (this.useNew && connSsid.equals(this.oldSsid))
                        {
                            Log.v("MIRA_DEBUG", "[mira] 3. try_to_connect: to use_old_cfg()");
                            networkID = useOldConfig(lockedIndex);
                        }
                        else if (!this.useNew && connSsid.equals(this.newSsid))
                        {
                            Log.v("MIRA_DEBUG", "[mira] 4. try_to_connect: to use_new_cfg()");
                            networkID = useNewConfig(lockedIndex);
                        } 
                        else
                            try_once = false;
                    }
                    else
                        try_once = false;
                }
                //
                if (NodeMonitor.this.lockedIndex != lockedIndex)
                {
                    // The monitor's lock moves to this node whenever the passed index differs from
                    // it, even when the passed index is -1, and lockedBssid then takes this node's
                    // BSSID.
                    NodeMonitor.this.lockedIndex  = lockedIndex;
                    NodeMonitor.this.lockedBssid  = this.bssid;
                }
                //
                if (!try_once)
                {
                    networkID = -1;
                    WifiConfiguration conf_node = getConfigBySsid(connSsid);
                    if (conf_node != null)//已经配置过，连接
                        networkID = conf_node.networkId;
                    else
                    {
                        if (this.useNew){
                            Log.v("MIRA_DEBUG", "[mira] 5. try_to_connect: to use_new_cfg()");
                            networkID = useNewConfig(lockedIndex);
                        }else {
                            Log.v("MIRA_DEBUG", "[mira] 6. try_to_connect: to use_old_cfg()");
                            networkID = useOldConfig(lockedIndex);
                        }
                    }
                }
                // networkId changes only on success, so a failed attempt keeps the last known id.
                if ((networkID != -1) && (this.networkId != networkID)){
                    this.networkId = networkID;
                }
                return networkID; 
            }
            //
            public CfgNode(ConfigStore.Record rs)
            {
                // Copies the stored fields and then resets the runtime state, so every node starts
                // with its old settings selected and no network id.
                bssid = rs.bssid;
                oldSsid = rs.oldSsid;
                oldPwd = rs.oldPwd;
                oldAuth = rs.oldAuth;
                newSsid = rs.newSsid;
                newPwd = rs.newPwd;
                newAuth = rs.newAuth;
                addTime = rs.addTime;
                //
                resetState();
            }
            //
            public final void resetState()
            {
                // ssidChanged is false only when both sides share a non-empty SSID: oldSsid Cam
                // with newSsid Cam gives false, while Cam with Cam2, or an empty oldSsid, gives
                // true. Scan-driven switching in updateScanList and tryConnect happens only for
                // nodes with ssidChanged true.
                if (!TextUtils.isEmpty(oldSsid) && oldSsid.equals(newSsid))
                    ssidChanged = false;
                else
                    ssidChanged = true;
                if (!TextUtils.isEmpty(oldPwd) && oldPwd.equals(newPwd))
                {
                }
                //
                useNew = false;
                networkId = -1;
                oldNetworkId = -1;
            }
        }
        /**
            1. 扫描结果中的设备热点, 按其 ssid 切换节点的新旧配置;
            2. 当信号高于指定值时，连接锁定的热点；
        */
        public void updateScanList(boolean goNow)
        {
            // The whole pass runs only while a lock BSSID is set; with an empty lockedBssid this
            // method does nothing. When a connect is needed, the pass reschedules itself through
            // ScanUpdateTask: after 1 s if the locked hotspot is visible, after 3 s if it is not.
            // When the phone is already on a visible lock, the page callback runs instead.
            Hotspot hotspot = null;
            CfgNode the_node = null;
            boolean needToConnectLocked = false;
            Log.v("MIRA_DEBUG", "[mira] update_scan_list: locked_connect_bssid=" + lockedBssid +
                ", is_scan_result=" + goNow);
            if (!TextUtils.isEmpty(lockedBssid))
            {
                //--------------check_scan_result----------------------------
                if (goNow){
                    // With fresh scan results, each visible device hotspot other than the locked
                    // node has its node switched to whichever settings match the SSID it now
                    // broadcasts, so a later connect uses the matching password. The locked node
                    // is handled further down.
                    int i=0, n=0, idx=0;
                    List<ScanResult> scanList = null;
                    ScanResult sr = null;
                    //
                    scanList = wifiManager.getScanResults();
                    n = scanList.size();
                    for (i=0; i<n; i++){
                        sr = scanList.get(i);
                        if (isDeviceBssid(sr.BSSID)){//设备热点
                            the_node = null; 
                            String sr_bssid = sr.BSSID.toLowerCase();
                            if (!TextUtils.isEmpty(sr_bssid))
                            {
                                String bssid = sr_bssid.toLowerCase();
                                int nodes_n = cfgNodes.size();
                                for (idx=0; idx<nodes_n; idx++){
                                    // The locked node is skipped by position, so lockedIndex must
                                    // match its place in cfgNodes for it to be left out here.
                                    if (idx == lockedIndex){
                                        continue;
                                    }
                                    CfgNode cn = cfgNodes.get(idx);
                                    if (bssid.equals(cn.bssid)){
                                        the_node = cn;
                                        break;
                                    }   
                                }
                            }    
                            //
                            if ((the_node!=null) && !TextUtils.isEmpty(sr.SSID) && the_node.ssidChanged)                                    
                            {//only update ssid_changed == true node;
                                if ((the_node.useNew) && (sr.SSID.equals(the_node.oldSsid)))
                                {
                                    Log.v("MIRA_DEBUG", "[mira] check_node: to use_old_cfg()");
                                    the_node.useOldConfig(-1);
                                }
                                else if (!(the_node.useNew) && (sr.SSID.equals(the_node.newSsid)))
                                {
                                    Log.v("MIRA_DEBUG", "[mira] check_node: to use_new_cfg()");
                                    the_node.useNewConfig(-1);
                                }
                            }
                        }//----end if device bssid
                    }//-- end for
                }
                //
                long cur_seconds = nowSeconds();
                // Recorded on every pass with a lock set, whether or not fresh scan results were
                // read.
                lastScanTime = cur_seconds; 
                //
                if (lockedConnectFlag)
                {//需要连接到锁定热点上
                    // While the lock flag is set, the connection is not checked until lockExpire
                    // seconds after lockTime. For lockTime 1000 and lockExpire 30 the first check
                    // happens at 1030; before that, needToConnectLocked stays false and this pass
                    // attempts no connect.
                    if ((cur_seconds >= lockTime + lockExpire))
                    {
                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: cur_time=" + cur_seconds);
                        needToConnectLocked = checkNotConnectedLocked();                        
                        if (!needToConnectLocked) 
                        {
                            lockedConnectFlag = false;
                            lockTime = 0;
                            lockExpire = 0;
                            if (reconnectPending)
                            {
                                reconnectPending = false;
                                final String _js = "if (typeof(init_reconnect_ap) != \"undefined\") init_reconnect_ap(10);";
                                WebViewHost.evaluateJs("", _js);
                            }
                        }
                    }                    
                }else{
                    needToConnectLocked = checkNotConnectedLocked();
                }
                // Copied before the scan loop. The BSSID of each scan result is lower-cased for
                // the comparison, which relies on the lock being stored in lower case.
                String lockedBssidTemp = lockedBssid;
                //
                if (!TextUtils.isEmpty(lockedBssidTemp))
                {
                    List<ScanResult> scanList = wifiManager.getScanResults();
                    int i = 0;
                    int n = scanList.size();
                    for (i=0; i < n; i++)
                    {
                        ScanResult sr = scanList.get(i);
                        if (!TextUtils.isEmpty(sr.BSSID) && sr.BSSID.toLowerCase().equals(lockedBssidTemp))
                        {
                            // calculateSignalLevel(rssi, 100) maps the RSSI to 0..99, the same
                            // scale used by MIN_CONNECT_SIGNAL and by the signal values in
                            // makeWifiListJson.
                            hotspot = new Hotspot(lockedBssidTemp, sr.SSID,
                                WifiManager.calculateSignalLevel(sr.level, 100));
                            break;
                        }
                    }
                }
                ScanUpdateTask task = null;
                long delayMillis = 1000;
                if (hotspot != null){
                    hotspotSsid = hotspot.ssid;
                    Log.v("MIRA_DEBUG", "[mira] update_scan_list: hotspot != null， hotspot.ssid=" + hotspot.ssid);
                    if (needToConnectLocked)
                    {
                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: need_to_connect_bssid=" + needToConnectLocked + ", signal=" + hotspot.signal + "/100");
                        // A visible lock below MIN_CONNECT_SIGNAL (10 on the 0..99 scale) is only
                        // reported with a toast. The retry is still scheduled below, so the next
                        // pass can try again.
                        if (hotspot.signal >= MIN_CONNECT_SIGNAL)
                        {
                            the_node = findNodeByBssid(lockedBssid);
                            if (the_node != null)
                            {
                                Log.v("MIRA_DEBUG", "[mira] update_scan_list: the_node != null");
                                // A node without a network id gets one now. When its SSIDs differ,
                                // the old settings are chosen if the hotspot currently broadcasts
                                // oldSsid, and the new ones otherwise; when the SSID did not
                                // change, the new settings are used. The chosen password is kept
                                // in the outer password field.
                                if (the_node.networkId == -1)
                                {
                                    lockedNetworkId = -1;
                                    lockedIndex = cfgNodes.indexOf(the_node);//获取当前节点在 cfgNodes 中的位置
                                    Log.v("MIRA_DEBUG", "[mira] update_scan_list: locked_conn_index=" + lockedIndex);
                                    if (the_node.ssidChanged)//当 ssid 变化时
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: the_node.ssid_changed==true, hotspot.ssid=" + hotspot.ssid);
                                        if (!TextUtils.isEmpty(the_node.oldSsid) && the_node.oldSsid.equals(hotspot.ssid))
                                        {//旧 ssid
                                            lockedNetworkId = the_node.useOldConfig(lockedIndex);
                                            password = the_node.oldPwd;
                                        }
                                        else //新ssid
                                        {
                                            lockedNetworkId = the_node.useNewConfig(lockedIndex);
                                            password = the_node.newPwd;
                                        }
                                    }
                                    else //ssid 未变化
                                    {
                                        lockedNetworkId = the_node.useNewConfig(lockedIndex);
                                        password = the_node.newPwd;
                                    }
                                }
                                else {
                                    Log.v("MIRA_DEBUG", "[mira] update_scan_list: the_node.networkId=" + the_node.networkId);
                                }
                                // networkId is still -1 either when configuring failed or when
                                // useOldConfig returned a stored oldNetworkId without setting
                                // networkId. In the second case lockedNetworkId holds that id and
                                // is connected.
                                if (the_node.networkId == -1)
                                {
                                    if (lockedNetworkId != -1)
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: 5. to _connect_wifi_may_again(), ssid=" + getSsidById(lockedNetworkId) +
                                            ", networkId=" + lockedNetworkId);
                                        connectAgain(lockedNetworkId);
                                    }
                                    else
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: need connect to locked bssid, the_node.networkId == -1");
                                    }
                                }
                                else
                                {
                                    Log.v("MIRA_DEBUG", "[mira] update_scan_list: 1. to _connect_wifi_may_again(), ssid=" + getSsidById(the_node.networkId) +
                                        ", networkId=" + the_node.networkId);
                                    lockedNetworkId = the_node.networkId;
                                    connectAgain(lockedNetworkId);
                                }
                            }
                            else
                            {//最后的挣扎...
                                // No node exists for the locked BSSID. The options are tried in
                                // order: a pending defaultSsid is written as a WPA2 network with a
                                // fixed password and connected; otherwise an existing
                                // configuration for the broadcast SSID is reused, then a previous
                                // lockedNetworkId; if none applies, the page is sent to
                                // wifi_set.html to ask for a password.
                                WifiConfiguration conf = getConfigBySsid(hotspot.ssid);
                                if (!TextUtils.isEmpty(defaultSsid)) //
                                {//写入默认的热点配置
                                    password = "12345678";
                                    lockedNetworkId = -1;
                                    int networkId = configureNetwork(defaultSsid, password, "WPA2PSK");
                                    if (networkId == -1)
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: set locked_default_ssid conf failed!");
                                    }
                                    else
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: 2. to _connect_wifi_may_again(), ssid=" + hotspot.ssid +
                                            ", networkId=" + networkId);
                                        // Cleared only after a successful write, so a failed
                                        // attempt is retried on the next pass.
                                        defaultSsid = "";
                                        lockedNetworkId = networkId;
                                        connectAgain(networkId);
                                    }
                                }
                                else 
                                {
                                    if (conf != null && conf.networkId != -1)
                                    {
                                        lockedNetworkId = conf.networkId;
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: 3. to _connect_wifi_may_again(), ssid=" + hotspot.ssid +
                                            ", networkId=" + conf.networkId);
                                        connectAgain(conf.networkId);
                                    }
                                    else if (lockedNetworkId != -1)
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: 4. to _connect_wifi_may_again(), ssid=" + hotspot.ssid + 
                                            ", networkId=" + lockedNetworkId);
                                        connectAgain(lockedNetworkId);
                                    }
                                    else
                                    {
                                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: need connect to locked bssid, but the_node==null, conf==null");
                                        String jsCmd = "window.location.href = 'wifi_set.html?ssid=" + escapeJs(hotspot.ssid) + "&needPwd=1';";
                                        WebViewHost.evaluateJs("", jsCmd);
                                    }
                                }
                            }
                        }
                        else
                        {//signal < 10%, 告知当前信号过弱
                            Toast.makeText(context.getApplicationContext(), "Hotspot[" + hotspot.ssid + "] signal is too weak!", Toast.LENGTH_LONG).show();
                        }
                        // Rescheduled whenever a connect is needed, whatever happened above. The
                        // loop ends when a later pass, or checkConnection, finds the phone on the
                        // lock.
                        task = new ScanUpdateTask(this);
                        postTask(task, delayMillis);
                    }
                    else //-----------------------------------------------
                    {
                        // The phone is already on the locked hotspot, so the page callback, if
                        // any, runs instead of a retry.
                        runJsCallback();
                    }// --- if need_to_connect_bssid
                }
                else
                {//hotspot == null
                    if (needToConnectLocked) //need_to_connect_bssid==true
                    {
                        Log.v("MIRA_DEBUG", "[mira] update_scan_list: hotspot == null， need_to_connect_bssid=true");
                        // With the lock not visible in the scan, the next pass waits 3 s instead
                        // of 1 s.
                        delayMillis = 3000;
                        task = new ScanUpdateTask(this);
                        postTask(task, delayMillis);
                    }
                }
            }
        }    
        //
        public final void connectAgain(final int networkId){
            // Connects now, then checks once after 3 s on the calling thread's Looper. If the
            // phone is still not on the locked BSSID, it connects once more. No further retries
            // come from here; updateScanList provides the repeating ones.
            final int connectId = networkId;
            connectNetwork(connectId);
            Handler mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (checkNotConnectedLocked())
                    {
                        Log.v("MIRA_DEBUG", "[mira] _connect_wifi_may_again: to connect_wifi() again.");
                        connectNetwork(connectId);
                    }
                }
            }, 3000);//3秒钟后再检查，如果没连上就再连一次!
        }
        //
        public final CfgNode findNodeByBssid(String bssid)
        {
            // Returns the first node whose stored BSSID equals the lower-cased argument, or null
            // when the argument is empty or nothing matches.
            if (TextUtils.isEmpty(bssid)){
                return null;
            }
            String _bssid = bssid.toLowerCase();
            CfgNode rn = null;
            int i=0, n=cfgNodes.size();
            for (i=0; i < n; i++){
                CfgNode cn = cfgNodes.get(i);
                if (_bssid.equals(cn.bssid)){
                    rn = cn;
                    break;
                }
            }
            return rn;
        }
    }
    //
    public interface ScanTask
    {
        void run();
    }
    //
    public final class Hotspot
    {
        /**
         * bssid is stored in lower case; signal uses the 0..99 scale of calculateSignalLevel.
         */
        public String bssid;
        public String ssid;
        public int signal;
        //
        public Hotspot(String bssid, String ssid, int signal){
            this.bssid = bssid;
            this.ssid = ssid;
            this.signal = signal;
        }
    }
    //
    public static SecurityInfo getSecurity(ScanResult result)
    {
        // Static, but builds its result as an inner object of the shared instance, so getInstance
        // must have run first. Examples: [WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS] gives
        // WPAPSK-WPA2PSK with TKIPAES; [WPA2-PSK-CCMP][ESS] gives WPA2-PSK with AES; [ESS] gives
        // OPEN with NONE.
        SecurityInfo sec = instance.new SecurityInfo();
        // The order of the tests matters. A capabilities string containing "WPA" is handled by
        // the WPA branch unless it names EAP, as "[WPA2-EAP-CCMP]" does. encryptType stays null
        // for WEP and EAP.
        if (result.capabilities.contains("WEP")) {
            sec.authType = "WEP";
        } else if (result.capabilities.contains("WPA") && !result.capabilities.contains("EAP")) {
            if (result.capabilities.contains("WPA2-PSK") && result.capabilities.contains("WPA-PSK")) {
                sec.authType = "WPAPSK-WPA2PSK";
            } else if (result.capabilities.contains("WPA2-PSK")) {
                sec.authType = "WPA2-PSK";
            } else {
                sec.authType = "WPA-PSK";
            }
            if (result.capabilities.contains("TKIP") && result.capabilities.contains("CCMP")) {
                sec.encryptType = "TKIPAES";
            } else {
                if (result.capabilities.contains("TKIP")){
                    sec.encryptType = "TKIP";
                }else{
                    // Any WPA entry without TKIP is reported as AES, including one that names
                    // neither cipher.
                    sec.encryptType = "AES";
                }
            }
        } else if (result.capabilities.contains("EAP")) {
            sec.authType = "EAP";
        } else {
            sec.authType = "OPEN";
            sec.encryptType = "NONE";
        }
        return sec;
    }
    //
    public final int configureNetwork(String ssidIn, String passwordIn, String authIn)
    {
        // Returns the Android network id of a configuration for ssidIn, or -1 for an empty SSID or
        // a failed add. An existing configuration with the same quoted SSID is updated in place;
        // otherwise a new one is added. authIn must not be null, because its contains checks run
        // without a null test.
        if (TextUtils.isEmpty(ssidIn))
        {
            return -1;
        }
        boolean isNetworkNew = true;
        int netID = -1;
        int type = WIFICIPHER_WPA2;
        String ssid = "";
        String password = "";
        String auth = "";
        ssid = ssidIn;
        password = passwordIn;
        auth = authIn;
        //
        //add network
        WifiConfiguration conf = getConfigBySsid(ssid);
        if (conf == null) {//addnetwork
            conf = new WifiConfiguration();
            isNetworkNew = true;
        } else {
            Log.v("MIRA_DEBUG", "[mira] changeConfiguration: conf.networkId=" + conf.networkId);
            isNetworkNew = false;
        }
        // The auth string is matched by substring in this order: WEP, then PSK, then EAP, and
        // anything else counts as open. So WPA2-PSK, WPA-PSK and WPAPSK-WPA2PSK from getSecurity
        // all take the PSK branch, and OPEN takes the no-password branch.
        if (auth.contains("WEP")) {
            type = WIFICIPHER_WEP;
        } else if (auth.contains("PSK")) {
            type = WIFICIPHER_WPA2;
        } else if (auth.contains("EAP")) {
            type = 21;
        } else {
            type = WIFICIPHER_NOPASS;
        }
        // All five bit sets are cleared first, so settings from a reused configuration of another
        // security type do not carry over.
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        // Android stores a plain-text SSID in double quotes: Home becomes "Home", the same form
        // getConfigBySsid matches against.
        conf.SSID = "\"" + ssid + "\"";
        Log.v("MIRA_DEBUG", "[mira] setWifiInfo: 2. config.SSID=" + conf.SSID + ", Type=" + type);
        if (type == WIFICIPHER_NOPASS) 
        {// 不需要认证
            conf.wepKeys[0] = "\"\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        } 
        else if (type == WIFICIPHER_WEP) 
        {// 需要WEP加密
            conf.hiddenSSID = true;
            conf.wepKeys[0] = "\"" + password + "\"";
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        } 
        else if (type == WIFICIPHER_WPA2)// for wpaWpa2;
        {          
            conf.preSharedKey = "\"" + password + "\"";
            Log.v("MIRA_DEBUG", "[mira] setWifiInfo: 2. config.preSharedKey=***");
            conf.hiddenSSID = true;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // A configuration that is the current network keeps status CURRENT; any other status
            // becomes ENABLED.
            if (conf.status != WifiConfiguration.Status.CURRENT) {
                conf.status = WifiConfiguration.Status.ENABLED;
            }
        }
        else if (type == 21)
        {//-- WIFICIPHER_EAP
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            //----------------------------------
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            //-----------------------------------
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            //------------------------------------
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            //---------------------------------------
            conf.preSharedKey = "\"" + password + "\"";
        }
        else
        {
            conf = null;
        }
        //======================================
        if (conf == null){
            Log.v("MIRA_DEBUG", "[mira] changeConfiguration: setWifiInfo() conf == null");
            return -1;
        }
        //
        if (isNetworkNew){
            netID = wifiManager.addNetwork(conf);
        }else{
            netID = wifiManager.updateNetwork(conf);
        }
        // If addNetwork or updateNetwork returns -1 for an existing configuration, that
        // configuration's own networkId is returned instead. A new configuration has networkId -1,
        // so its failure stands.
        if ((netID == -1) && (conf.networkId != -1))
        {
            Log.v("MIRA_DEBUG", "[mira] changeConfiguration: networkId=-1, conf.networkId=" + conf.networkId);
            netID = conf.networkId;
        }
        Log.v("MIRA_DEBUG", "[mira] changeConfiguration: networkId=" + netID);
        //
        return netID;
    }
    //
    public boolean checkConnection(boolean isBroadcast)
    {
        // Returns true when the active network is a connected Wi-Fi link, even if its SSID cannot
        // be read. With isBroadcast true it also notifies the page: connectTheWifiOk on
        // info_connecting.html when the SSID is readable, and _ad_init in every case, connected or
        // not.
        NetworkInfo aNetworkInfo = connManager.getActiveNetworkInfo();
        boolean connected = false;
        if (aNetworkInfo == null)
        {
            Log.v("MIRA_DEBUG", "[mira] checkWifiConnection:  aNetworkInfo == null, return false");
            return false;
        }
        if (aNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
        {
            if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                String ssid = getSsid();
                if (!TextUtils.isEmpty(ssid))
                {
                    if (isBroadcast)
                    {
                        Log.v("MIRA_DEBUG", "[mira] checkWifiConnection: TYPE_WIFI isBroadcast, ssid=" + ssid);
                        WebViewHost.evaluateJs("", "if (window.location.href.indexOf('info_connecting.html') > 0 && typeof(connectTheWifiOk) != 'undefined') {connectTheWifiOk('"
                            + escapeJs(ssid) + "', 'ok');}");
                    }
                    String bssid = getBssid();
                    // The BSSID is skipped when it is empty or one of two fixed placeholder
                    // addresses.
                    if (!TextUtils.isEmpty(bssid) && !"02:00:00:00:00:00".equals(bssid) && !"00:00:00:00:00:00".equals(bssid))
                    {//doWhenWifiConnected
                        String connBssid = bssid.toLowerCase();
                        Log.v("MIRA_DEBUG", "[mira] doWhenWifiConnected: bssid=" + connBssid + ", ssid=" + ssid);
                        // lastBssid is updated only from a real BSSID.
                        nodes.lastBssid = connBssid;
                        nodes.onHotspotConnected(connBssid, ssid);
                        if (!TextUtils.isEmpty(nodes.lockedBssid))
                        {
                            if (nodes.lockedBssid.equals(connBssid))
                            {//已连接到锁定的热点
                                // The id of the live connection replaces lockedNetworkId, so later
                                // reconnects use the network that actually worked.
                                int networkId = wifiManager.getConnectionInfo().getNetworkId();
                                if (networkId != -1 && nodes.lockedNetworkId != networkId)
                                {
                                    nodes.lockedNetworkId = networkId;
                                }
                                nodes.runJsCallback();
                                if (nodes.lockedConnectFlag)
                                {
                                    nodes.lockedConnectFlag = false;
                                    nodes.lockTime = 0;
                                    nodes.lockExpire = 0;
                                    if (nodes.reconnectPending)
                                    {
                                        nodes.reconnectPending = false;
                                        WebViewHost.evaluateJs("", "if (typeof(init_reconnect_ap) != \"undefined\") init_reconnect_ap(10);");
                                    }
                                }
                            }
                            else
                            {
                                // Connected, but to a BSSID other than the lock, so a pass without
                                // fresh scan results decides whether to reconnect.
                                nodes.updateScanList(false);
                            }
                        }
                    }
                }
                connected = true;
            }
        }
        else if (isBroadcast)
        {
            Log.v("MIRA_DEBUG", "[mira] doWhenWifiDisconnected: last_conn_bssid=" + nodes.lastBssid);
        }
        if (isBroadcast)
        {
            WebViewHost.evaluateJs("", "if (typeof(_ad_init) != 'undefined') _ad_init();");
        }
        return connected;
    }
    /*
     * 连接热点
     */
    public final boolean connectNetwork(final int networkId)
    {
        //
        nodes.lastUpdateTime = nodes.nowSeconds();
        // lastUpdateTime and pendingNetworkId are recorded before any attempt, whether or not it
        // succeeds.
        nodes.pendingNetworkId = networkId;
        //
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
        {//android8.0 以下
            // Before Android 8.0, a WifiManager method named connect whose first parameter is int
            // is found by reflection and cached in connectMethod. If several match, the last one
            // in declaration order is kept. It is invoked with the id and a null second argument.
            Method localMethod = connectMethod;
            Log.v("MIRA_DEBUG", "connectWifiByReflectMethod road 1");
            if (localMethod == null)
            {
                Class localClass = wifiManager.getClass();
                for (Method _tmpMethod1 : localClass.getDeclaredMethods())
                {
                    if (!"connect".equalsIgnoreCase(_tmpMethod1.getName()))
                        continue;
                    Class[] _this_class = _tmpMethod1.getParameterTypes();
                    if ((_this_class == null) || (_this_class.length <= 0) ||
                        !("int".equalsIgnoreCase(_this_class[0].getName()))
                            )
                    {
                        continue;
                    }
                    localMethod = _tmpMethod1;
                }
                if (localMethod != null)
                {
                    connectMethod = localMethod;
                }
            }
            if (localMethod != null)
            {
                try
                {
                    Log.v("MIRA_DEBUG", "connectWifiByReflectMethod: 1. to connectMethod.invoke() ...");
                    localMethod.invoke(wifiManager, networkId, null);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Log.d("MIRA_DEBUG", "connectWifiByReflectMethod Android " + Build.VERSION.SDK_INT + " error!");
                    // A failed invoke falls through to enableNetwork for this call only.
                    // connectMethod keeps the cached method, so the next call tries reflection
                    // again.
                    localMethod = null;
                }
            }
            if (localMethod != null) 
            {
                Log.v("MIRA_DEBUG", "connect_wifi: to connectMethod(), networkId=" + networkId);
                // Success here only means the call returned without throwing; checkConnection
                // confirms the actual connection later.
                return true;
            }
            else
            {
                Log.v("MIRA_DEBUG", "connect_wifi: connectMethod == null, connect wifi by enableNetwork method");
            }
        }
        else
        {
            Log.v("MIRA_DEBUG", "connect_wifi: to enableNetwork(), networkId=" + networkId);
        }
        // enableNetwork with true also disables the other configured networks, steering the device
        // to this one; its boolean result is returned.
        return wifiManager.enableNetwork(networkId, true);
    }
    //
    public final WifiConfiguration getConfigBySsid(String ssid)
    {
        if (TextUtils.isEmpty(ssid))
        {
            return null;
        }
        String _ssid = "";
        _ssid = "\"" + ssid + "\"";
        // Compares against the quoted form Android stores, so for Home only a configuration with
        // SSID "Home" matches. Returns the first match, or null when the SSID is empty or nothing
        // matches.
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks())
        {
            if (_ssid.equals(configuration.SSID))
            {
                return configuration;
            }
        }
        return null;
    }
    //
    public final String getSsidById(int networkId){
        WifiConfiguration config = null;
        if (networkId!=-1){
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration _config : configuredNetworks){
                if (_config.networkId != networkId){
                    continue;
                }
                config = _config;
                break;
            }
        }
        if ((config!=null) && !TextUtils.isEmpty(config.SSID))
        {
            String _ssid = config.SSID;
            int _i = _ssid.length();
            // Strips one pair of surrounding quotes, so "Home" with quotes gives Home; an SSID
            // without them is returned as it is. An id of -1, or an unknown id, gives an empty
            // string.
            if (_i >= 2 && _ssid.startsWith("\"") && _ssid.endsWith("\""))
            {
                _ssid = _ssid.substring(1, _i - 1);
            }
            Log.v("MIRA_DEBUG", "getConfSsidById: ssid=" + _ssid);
            return _ssid;
        }
        return "";
    }
    /**
        1. 启动扫描并获取扫描结果;
    */
    public void startScan()
    {
        // Scanning is asynchronous; the results are read later through getScanResults by
        // updateScanList, makeWifiListJson, testWifiPassword, configureWifiPassword and
        // queryNetwork.
        wifiManager.startScan();
        wifiManager.getScanResults();
    }
    //
    public final class SecurityInfo
    {
        public String authType = null;
        public String encryptType = null;
    }
    //
    private final static int WIFICIPHER_NOPASS = 17;
    /**
     * These values, together with 21 for EAP, only tag the branch configureNetwork takes; they are
     * compared there and never passed to Android.
     */
    private final static int WIFICIPHER_WEP = 18;
    private final static int WIFICIPHER_WPA2 = 19;
    public  final static int NODE_MAX_KEEP_SEC = 259200;//节点最大保留时间(3天)
    public  final static int MIN_CONNECT_SIGNAL = 10;//最小连接信号质量
    //
    public final boolean openWifiNow()
    {
        Log.v("MIRA_DEBUG", "openWifi_ex ...");
        // Returns true when Wi-Fi is already on; otherwise it returns the result of
        // setWifiEnabled, which reports whether the request was accepted, not that Wi-Fi is on
        // yet. testWifiPassword therefore waits while the state is ENABLING.
        boolean state = true;
        // 检测wifi是否开启, 未开启则开启之.
        if (!wifiManager.isWifiEnabled()) {
            state = wifiManager.setWifiEnabled(true);
        }
        return state;
    }
    //
    public boolean openWifi(){
        // When the location check fails, wifiAction is set to 1 and Wi-Fi is not touched.
        if (!requestLocationPermission()){
            wifiAction = 1;
            return false;
        }
        return openWifiNow();
    }

    public final boolean requestLocationPermission()
    {
        // Returns true only when fine location is granted (or the release is below Android 6.0)
        // and a location provider is enabled. On the first check that fails it starts the matching
        // system flow and returns false; when location is off, that flow is the location settings
        // screen opened for result code 12.
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {//android-6.0 or later version.
            final String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
            };
            boolean isGranted = true;
            // The request is answered later in the activity under request code 9, so this call
            // returns false until the permission has been granted.
            if (context.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                isGranted = false;
                int requestCode = 9;//request_for_location_permissions;
                activity.requestPermissions(permissions, requestCode);
            }
            success = isGranted;
        }
        if (success){
            if (!isLocationEnabled()){//定位服务未开启
                Log.v("MIRA_DEBUG", "check_wifi_permissions: to run openLocationService() ...");
                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(gpsIntent, 12);
                success = false;
            }
        }
        return success;
    }
    
    //
    public final boolean isLocationEnabled(){
        final LocationManager manager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        // Either the network or the GPS provider counts as location enabled.
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            return false;
        }
        return true;
    }

    public String getSsid()
    {
        String ssid = "";
        // On Android 8.0 and later, the active network's extra info is tried first and the
        // connection info only when that is empty. Surrounding quotes are stripped, so "Home" with
        // quotes gives Home. When the platform reports <unknown ssid>, the name is taken from the
        // saved configuration of the current network id. The result is never null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            // Android-8.0 or later version
            NetworkInfo aNetworkInfo = null;
            aNetworkInfo = connManager.getActiveNetworkInfo();
            if ((aNetworkInfo == null) || !aNetworkInfo.isAvailable()){
                ssid = "";
            }
            else{
                ssid = aNetworkInfo.getExtraInfo();
            }
            if (TextUtils.isEmpty(ssid))
            {
                connInfo = wifiManager.getConnectionInfo();
                if (connInfo == null){
                    return "";
                }
                ssid = connInfo.getSSID();
            }
        }
        else
        {
            connInfo = wifiManager.getConnectionInfo();
            if (connInfo == null){
                return "";
            }
            ssid = connInfo.getSSID();
        }
        //
        if (TextUtils.isEmpty(ssid) || ("<unknown ssid>".equals(ssid))){
            int networkId = connInfo.getNetworkId();
            if (networkId != -1){
                ssid = getSsidById(networkId);
            }
        }
        else
        {
            int length = ssid.length();
            if (length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            {
                ssid = ssid.substring(1, length - 1);
            }
        }
        if (ssid==null){
            ssid = "";
        }
        return ssid;
    }

    public String getBssid()
    {
        // Reads fresh connection info on each call and returns the BSSID in lower case, or an
        // empty string when there is none, so callers can compare it directly with stored
        // lower-case BSSIDs.
        connInfo = wifiManager.getConnectionInfo();
        String bssid = "";
        if (connInfo == null){
            bssid = "";
        }else{
            bssid = connInfo.getBSSID();
        }
        if (bssid == null){
            return "";
        }
        return bssid.toLowerCase();
    }

    public String getMacAddress() 
    {
        //
        String mac = "";
        int i = 0;
        byte[] m = null;
        // Sources are tried in order: a MAC already saved in the app config, then the connection
        // info, then the network interfaces. Only a wlan0 address found among the interfaces is
        // saved with bindPhoneMac for later calls. The method returns unknown when there is no
        // connection info, and the fixed placeholder address when no source gives a real one.
        ConfigStore appConfig = App.instance.configStore;
        //
        if (!TextUtils.isEmpty(appConfig.config.phoneMac))
        {
            Log.v("MIRA_DEBUG", "[WifiAdmin.getMacAddress] cfg.config.phone_mac=" + appConfig.config.phoneMac);
            return appConfig.config.phoneMac;
        }
        connInfo = wifiManager.getConnectionInfo();
        if (connInfo == null) {
            return "unknown";
        }
        mac = connInfo.getMacAddress();
        // The platform reports this fixed address when it withholds the real MAC, so any other
        // value is taken as real.
        if (!"02:00:00:00:00:00".equals(mac))
        {
            return mac;
        }
        StringBuilder sb = new StringBuilder("");
        if (!wifiManager.isWifiEnabled()){
            wifiManager.setWifiEnabled(true);
        }
        try 
        {
            Enumeration<NetworkInterface> networkInterfaceList = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceList.hasMoreElements())
            {
                NetworkInterface networkInterface = networkInterfaceList.nextElement();
                m = networkInterface.getHardwareAddress();
                if (m == null || m.length == 0)
                    continue;
                if (m[0] == 0x02 && m[1] == 0 && m[2] == 0 &&
                        m[3] == 0 && m[4] == 0 && m[5] == 0)
                    continue;
                sb.setLength(0);
                int n = m.length;
                for (i=0; i < n; i++)
                {
                    // %02X prints each byte as two upper-case hex digits regardless of sign, and
                    // the trailing colon is removed after the loop: bytes 0A 1B 2C 3D 4E 5F give
                    // 0A:1B:2C:3D:4E:5F.
                    sb.append(String.format("%02X:", m[i]));
                }
                if (sb.length() > 0)
                {
                    sb.deleteCharAt(sb.length() - 1);
                }
                mac = sb.toString();
                // Only wlan0 returns here. An address from another interface is formatted, but the
                // loop goes on, and if no wlan0 is found the placeholder is returned.
                if ("wlan0".equals(networkInterface.getName()))
                {
                    Log.v("MIRA_DEBUG", "[WifiAdmin.getMacAddress] interfaceName=" + networkInterface.getName() + ", mac=" + mac);
                    appConfig.bindPhoneMac(mac);
                    Log.v("MIRA_DEBUG", "[WifiAdmin.getMacAddress] cfg.config.phone_mac=" + mac);
                    return mac;
                }
            }
        }
        catch (SocketException ex) {}
        return "02:00:00:00:00:00";
    }

    public String makeWifiListJson(int minSignal, String prefix)
    {
        // Returns {"hotspots":[...]} with one object per scan result that passes the filters, each
        // value a string: ssid, lower-case bssid, band, raw rssi in dBm, signal 0..99, auth,
        // encrypt and channel. A missing or empty scan list gives an empty string.
        if (!TextUtils.isEmpty(prefix)){
            prefix = prefix.toLowerCase();
        }
        String rn = "";
        List<ScanResult> wifiList = wifiManager.getScanResults();
        if (wifiList == null){
            return rn;
        }
        int i=0, n=wifiList.size();
        if (n <= 0){
            return rn;
        }
        String ssid = "";
        String auth = "";
        String encrypt = "";
        String signal = "";
        String rssi = "";
        String bssid = "";
        String band = "";
        String channel = "";
        //
        String[] channels = new String[n];
        String[] bands = new String[n];
        String[] ssids = new String[n];
        String[] bssids = new String[n];
        String[] rssis = new String[n];
        String[] signals = new String[n];
        String[] auth_type = new String[n];
        String[] encrypt_types = new String[n];
        //
        int count = 0;
        int is_5g = 0;
        int level = 0;
        ScanResult sr = null;
        SecurityInfo sec = null;
        for (i=0; i < n; i++)
        {
            sr = wifiList.get(i);
            // A minSignal of 0 or less turns off the signal filter. The prefix is compared
            // lowercase against the BSSID, and entries with an empty BSSID pass the prefix filter.
            level = WifiManager.calculateSignalLevel(sr.level, 100);
            // 过滤信号过弱或 bssid 前缀不符的热点
            if (minSignal > 0 && level < minSignal)
                continue;
            if (!TextUtils.isEmpty(prefix) && !TextUtils.isEmpty(sr.BSSID) && !sr.BSSID.toLowerCase().startsWith(prefix))
                continue;
            signal = String.valueOf(level);
            //-------------
            if (!TextUtils.isEmpty(sr.BSSID)){
                bssid = sr.BSSID.toLowerCase();
            }else{
                bssid = "";
            }
            ssid = !TextUtils.isEmpty(sr.SSID) ? sr.SSID : "";
            // Frequencies strictly between 4900 and 5900 MHz are labelled 5G; every other
            // frequency is labelled 2.4G.
            is_5g = (sr.frequency > 4900 && sr.frequency < 5900 ? 1: 0);
            if(is_5g!=0){
                band = "5G";
            }else{
                band = "2.4G";
            }
            rssi = String.valueOf(sr.level);
            // Channels follow 5 MHz steps from a base: 2437 MHz gives (2437 - 2412) / 5 + 1 = 6,
            // 2484 is channel 14, 5200 gives (5200 - 5180) / 5 + 36 = 40, and 5745 gives (5745 -
            // 5185) / 5 + 37 = 149. Any other frequency gives -1.
            if (sr.frequency >= 2412 && sr.frequency < 2484){
                channel = "" + ((sr.frequency - 2412) / 5 + 1);
            }else if (sr.frequency == 2484){
                channel = "14";
            }else if (sr.frequency >= 5180 && sr.frequency <= 5320 || sr.frequency >= 5500 && sr.frequency <= 5700){
                channel = "" + ((sr.frequency - 5180) / 5 + 36);
            }else if (sr.frequency >= 5745 && sr.frequency <= 5825){
                channel = "" + ((sr.frequency - 5185) / 5 + 37);
            }else{
                channel = "-1";
            }
            //--security --Auth Type, Encrypt Type.
            sec = getSecurity(sr);
            // encryptType is null for WEP and EAP, so putOpt below leaves out the encrypt key for
            // those entries.
            auth = sec.authType;
            encrypt = sec.encryptType;
            //
            int ssid_len = ssid.length();
            if (ssid_len >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            {
                ssid = ssid.substring(1, ssid_len - 1);
            }
            if (ssid.length() > 0)
            {
                // Single and double quotes inside the SSID are replaced by %27 and %22, so the
                // SSID carries no quote characters into the page's strings.
                if (ssid.contains("'"))
                    ssid = ssid.replaceAll("'", "%27");
                if (ssid.contains("\""))
                    ssid = ssid.replaceAll("\"", "%22");
            }

            // count indexes only the kept entries, so the arrays fill from the start and n is cut
            // down to count before serialising.
            ssids[count] = ssid;
            bssids[count] = bssid;
            bands[count] = band;
            rssis[count] = rssi;
            signals[count] = signal;
            channels[count] = channel;
            auth_type[count] = auth;
            encrypt_types[count] = encrypt;
            count++;
        }
        if (n > count)
            n = count;
        try
        {
            JSONArray ap_array = new JSONArray();
            for (i=0; i < n; i++)
            {
                JSONObject ap_obj = new JSONObject();
                ap_obj.putOpt("ssid", ssids[i]);
                ap_obj.putOpt("bssid", bssids[i]);
                ap_obj.putOpt("band", bands[i]);
                ap_obj.putOpt("rssi", rssis[i]);
                ap_obj.putOpt("signal", signals[i]);
                ap_obj.putOpt("auth", auth_type[i]);
                ap_obj.putOpt("encrypt", encrypt_types[i]);
                ap_obj.putOpt("channel", channels[i]);
                ap_array.put(ap_obj);
            }
            JSONObject wifi_list_obj = new JSONObject();
            wifi_list_obj.put("hotspots", ap_array);
            rn = wifi_list_obj.toString();
        }
        catch (JSONException ex) {}

        if (TextUtils.isEmpty(rn))
        {
            // The toast is posted to the UI thread, so this method can be called from another
            // thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context.getApplicationContext(), "makeWifiListJson error!", Toast.LENGTH_LONG).show();
                }
            });
        }
        return rn;
    }
    
    /**
     * Returns a JSON string with networkId, plus msg on failure. The SSID must appear in the
     * latest scan results, and the auth argument is replaced by the type read from that scan
     * result. The method blocks the calling thread in 100 ms sleeps while Wi-Fi is still turning
     * on, then writes the configuration and starts a connection; success here only means the
     * connect call was accepted.
     */
    public String testWifiPassword(String ssid, String password, String auth){
        if (TextUtils.isEmpty(ssid)){
            Log.v("MIRA_DEBUG", "testWifiPassword: 1. ssid is null, ssid err ...");
            return "{\"networkId\":-1, \"msg\":\"ssid is null\"}";
        }
        int length = ssid.length();
        // One pair of surrounding quotes is removed first; a value made only of two quotes is
        // rejected as empty.
        if (length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")){
            ssid = ssid.substring(1, length - 1);
            if (TextUtils.isEmpty(ssid)){
                Log.v("MIRA_DEBUG", "testWifiPassword: 2. ssid is null, ssid err ...");
                return "{\"networkId\":-1, \"msg\":\"ssid is null\"}";
            }
        }
        //
        List<ScanResult> scanList = wifiManager.getScanResults();
        int i=0, n=scanList.size();
        ScanResult sr = null;
        for (i=0; i < n; i++){
            sr = scanList.get(i);
            if (ssid.equals(sr.SSID)){
                SecurityInfo sec = getSecurity(sr);
                auth = sec.authType;
                break;
            }
        }
        // On a match the loop breaks with i below n, so i == n means no scan result had exactly
        // this SSID.
        if (i == n){//指定的 ssid 没有在列表中;
            Log.v("MIRA_DEBUG", "testWifiPassword: ssid cannot scanned!");
            return "{\"networkId\":-1, \"msg\":\"ssid cannot scanned\"}";
        }
        //
        Log.v("MIRA_DEBUG", "testWifiPassword(" + ssid + ", ***, " + auth + ")  ...");
        // openWifi may instead start a permission request or open the location settings; the
        // caller then gets not open wifi and has to call again after the user responds.
        if (!openWifi()){
            Log.v("MIRA_DEBUG", "[mira] testWifiPassword: not open wifi, return");   
            return "{\"networkId\":-1, \"msg\":\"not open wifi\"}";
        } 
        // Polls every 100 ms while the state is ENABLING; if Wi-Fi is already on, the loop body
        // never runs.
        while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) 
        {
            try 
            {
                Thread.currentThread();
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {} 
        } 
        // 
        int networkId = configureNetwork(ssid, password, auth);
        if (networkId == -1)
        {
            return "{\"networkId\":-1, \"msg\":\"changeConfiguration error\"}";
        }
        if (connectNetwork(networkId)){
            return "{\"networkId\":" + networkId + "}";
        }
        return "{\"networkId\":" + networkId + ", \"msg\":\"connect_wifi error\"}";
    }

    /**
     * Same checks as testWifiPassword, but the configuration is only written and no connect is
     * started.
     */
    public String configureWifiPassword(String ssid, String password, String auth){
        if (TextUtils.isEmpty(ssid)){
            Log.v("MIRA_DEBUG", "testWifiPassword: 1. ssid is null, ssid err ...");
            return "{\"networkId\":-1, \"msg\":\"ssid is null\"}";
        }
        int length = ssid.length();
        if (length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")){
            ssid = ssid.substring(1, length - 1);
            if (TextUtils.isEmpty(ssid)){
                Log.v("MIRA_DEBUG", "testWifiPassword: 2. ssid is null, ssid err ...");
                return "{\"networkId\":-1, \"msg\":\"ssid is null\"}";
            }
        }
        //
        List<ScanResult> scanList = wifiManager.getScanResults();
        int i=0, n=scanList.size();
        ScanResult sr = null;
        for (i=0; i < n; i++){
            sr = scanList.get(i);
            if (ssid.equals(sr.SSID)){
                SecurityInfo sec = getSecurity(sr);
                auth = sec.authType;
                break;
            }
        }
        if (i == n){//指定的 ssid 没有在列表中;
            Log.v("MIRA_DEBUG", "testWifiPassword: ssid cannot scanned!");
            return "{\"networkId\":-1, \"msg\":\"ssid cannot scanned\"}";
        }
        //
        Log.v("MIRA_DEBUG", "testWifiPassword(" + ssid + ", ***, " + auth + ")  ...");
        if (!openWifi()){
            Log.v("MIRA_DEBUG", "[mira] testWifiPassword: not open wifi, return");   
            return "{\"networkId\":-1, \"msg\":\"not open wifi\"}";
        } 
        while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) 
        {
            try 
            {
                Thread.currentThread();
                Thread.sleep(100);
            }
            catch (InterruptedException ex) {} 
        } 
        // 只写入配置, 不连接
        int networkId = configureNetwork(ssid, password, auth);
        if (networkId == -1)
        {
            return "{\"networkId\":-1, \"msg\":\"changeConfiguration error\"}";
        }
        // The returned networkId can be passed to connectNetwork later to start the connection.
        return "{\"networkId\":" + networkId + "}";
    }
    
    /**
     * Returns cur_connected when the given SSID, or failing that the given BSSID, is the current
     * Wi-Fi connection. Otherwise it looks for a saved configuration and returns {"networkId":N,
     * "canEdit":1 or 0}, {"networkId":-1} when none is saved, or an empty string when no SSID can
     * be found. The bssid argument is compared as given against the lower-case current BSSID.
     */
    public String queryNetwork(String bssid, String ssid)
    {
        boolean ssidIsEmpty = TextUtils.isEmpty(ssid);
        boolean bssidIsEmpty = TextUtils.isEmpty(bssid);
        if (ssidIsEmpty && bssidIsEmpty){
            return "";
        }
        boolean ssidMatches = false;
        boolean bssidMatches = false;
        String rt = "";
        if (!ssidIsEmpty && ssid.equals(getSsid()) && netChecker.isConnectedWifi()){
            ssidMatches = true;
        }else if (!bssidIsEmpty && bssid.equals(getBssid()) && netChecker.isConnectedWifi()){
            bssidMatches = true;
        }
        if (ssidMatches || bssidMatches){
            return "cur_connected";
        }
        int i=0; int n=0; int length=0;
        List<ScanResult> scanList = null;
        ScanResult sr = null;
        // With only a BSSID given, the SSID is taken from the matching scan result with its quotes
        // stripped. A hidden-SSID marker or an empty SSID leaves it empty, and so does a BSSID
        // that is not in the scan results.
        if (TextUtils.isEmpty(ssid)) {
            scanList = wifiManager.getScanResults();
            n = scanList.size();
            bssid = bssid.toLowerCase();
            for (i=0; i < n; i++){
                sr = scanList.get(i);
                if (!TextUtils.isEmpty(sr.BSSID) && bssid.equals(sr.BSSID.toLowerCase())){
                    //
                    if (!TextUtils.isEmpty(sr.SSID) && !"[HiddenSSID]".equals(sr.SSID)){
                        ssid = sr.SSID;
                        length = ssid.length();
                        if (length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
                        {
                            ssid = ssid.substring(1, length - 1);
                        }
                    }
                    else{
                        ssid = "";
                    }
                    break;
                }  
            }
        }
        //
        if (!TextUtils.isEmpty(ssid)){
            String _ssid = "\"" + ssid + "\"";
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            n = configuredNetworks.size();
            WifiConfiguration conf = null;
            for (i=0; i < n; i++)
            {
                conf = configuredNetworks.get(i);
                if (!_ssid.equals(conf.SSID))
                    continue;
                // updateNetwork with the unchanged configuration serves as a probe: a result other
                // than -1 means this app may change that saved network, reported as canEdit 1.
                boolean updated = (wifiManager.updateNetwork(conf) != -1);
                rt = "{\"networkId\":" + conf.networkId + 
                    (updated ? ", \"canEdit\":1}": ", \"canEdit\":0}");
                break;
            }
            // i reaches n only when no configuration matched.
            if (i == n)
            {
                rt = "{\"networkId\":-1}";
            }
        }
        return rt;
    }
    //
    public String nextVersionedName(String base_ssid)
    {
        // Returns base_ssid_vN for the smallest N from 1 that has no saved configuration: with
        // Cam_v1 and Cam_v2 saved, base Cam gives Cam_v3.
        int i = 1;
        String ssid = "";
        while (getConfigBySsid(ssid = base_ssid + "_v" + i) != null)
        {
            i++;
        }
        return ssid;
    }

    public void setCnodeNewCfg(boolean use_new, int index){
        // Only the upper bound of index is checked, so callers must pass an index of 0 or more.
        // The chosen side becomes the node's selection and is written to Android, and index
        // becomes the locked position.
        if (index >= nodes.cfgNodes.size()){
            return;
        }
        if (use_new){
            Log.v("MIRA_DEBUG", "[mira] setNodeUseNew: to use_new_cfg()");
            nodes.cfgNodes.get(index).useNewConfig(index);
        }else{
            Log.v("MIRA_DEBUG", "[mira] setNodeUseNew: to use_old_cfg()");
            nodes.cfgNodes.get(index).useOldConfig(index);
        }
    }

    public void tryToConnect(int i){
        // Locks node i by moving lockedIndex and lockedBssid to it, then connects to the SSID of
        // its selected side. An existing saved configuration for that SSID is reused as it is;
        // otherwise the selected settings are written first. Nothing is connected when no network
        // id results. As in setCnodeNewCfg, i must be 0 or more.
        if (i >= nodes.cfgNodes.size()){
            return;
        }
        NodeMonitor.CfgNode _n = nodes.cfgNodes.get(i);
        if (nodes.lockedIndex != i){
            nodes.lockedIndex = i;
            nodes.lockedBssid = _n.bssid;
        }
        boolean useNew    =  false;
        useNew = _n.useNew;
        String ssid = "";
        ssid = useNew ? _n.newSsid : _n.oldSsid;
        int networkID = -1;
        WifiConfiguration conf = getConfigBySsid(ssid);
        if (conf != null)
        {
            networkID = conf.networkId;
        }
        else if (useNew){
            Log.v("MIRA_DEBUG", "[mira] 3. try_to_connect: to use_new_cfg()");
            networkID = _n.useNewConfig(i);
        }else {
            Log.v("MIRA_DEBUG", "[mira] 3. try_to_connect: to use_old_cfg()");
            networkID = _n.useOldConfig(i);
        }
        if (networkID != -1){
            connectNetwork(networkID);
        }
    }

    private static String escapeJs(String s)
    {// 转义 js 单引号字符串中的特殊字符
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled: a'b becomes a\'b. Null is returned as null.
        if (s == null){
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r");
    }

}//end class WifiAdmin
