/*
 * STAND-IN for the native network engine (a JNI library that cannot be had here). It keeps the
 * calls the app makes and answers from what it is given: JSON in, JSON out, no fixed replies.
 * It reaches no device and no network.
 */
package com.soltavex.vcc.iotjni;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MyNative {
    /** Set by MyService once InitEx has accepted the phone; cleared by Stop. */
    public boolean started = false;

    /** The SSID that a smart connection sends out, while it runs; else null. */
    public String smartSsid = null;
    /** Whether the engine scans for the nodes that a smart connection brings in. */
    public boolean scanning = false;
    /** Each endpoint's LED as last switched: true for on. */
    public final Map<Integer, Boolean> leds = new HashMap<>();

    private JSONObject phone = null;
    private JSONObject miniAc = null;
    private boolean running = false;

    /**
     * Accepts the phone (it must name its phone_mac) and the mini AC settings; 1 on success, 0
     * when either is not JSON or the phone has no MAC.
     */
    public int InitEx(String phoneJson, String miniAcJson) {
        try {
            JSONObject p = new JSONObject(phoneJson);
            JSONObject ac = new JSONObject(miniAcJson);
            if (p.optString("phone_mac").isEmpty()) {
                return 0;
            }
            phone = p;
            miniAc = ac;
            return 1;
        } catch (JSONException | NullPointerException e) {
            return 0;
        }
    }

    /** 1 once InitEx succeeded, else 0. */
    public int Start() {
        running = phone != null;
        return running ? 1 : 0;
    }

    public void Stop() {
        running = false;
        started = false;
    }

    /** A vnet request: the reply echoes its type with the phone that handled it. */
    public String classifyToProc(String jsonStr) {
        return reply(jsonStr, "phone_mac", phone);
    }

    /** An AC request: the reply echoes its type with the AC server type it went to. */
    public String notifyUserRequest(String jsonStr) {
        return reply(jsonStr, "ac_server_type", miniAc);
    }

    /**
     * Smart connection (mt7681): sends the SSID and password out to the nodes waiting for them
     * and scans for the nodes to join. The reply names the SSID and the phone MAC it went with.
     */
    public String smartConnection(String ssid, String pass, String mac, String nodesJsonStr) {
        if (!running) {
            return json("reply_code", "NOSTART");
        }
        smartSsid = ssid;
        scanning = true;
        return json("reply_code", "OK", "reply_type", "mt7681", "ssid", ssid, "mac", mac, "nodes", nodesJsonStr);
    }

    public String stopSmartConnection() {
        String ssid = smartSsid;
        smartSsid = null;
        return ssid == null ? json("reply_code", "NOTRUN") : json("reply_code", "OK", "stopped", "smart_connection", "ssid", ssid);
    }

    public String stopScan() {
        boolean wasScanning = scanning;
        scanning = false;
        return wasScanning ? json("reply_code", "OK", "stopped", "scan") : json("reply_code", "NOTRUN");
    }

    /** Switches the endpoint's LED on or off. */
    public String setLed(int id, boolean on) {
        if (!running) {
            return json("reply_code", "NOSTART");
        }
        leds.put(id, on);
        return json("reply_code", "OK", "id", id, "led", on ? "on" : "off");
    }

    /** A JSON object of the given key and value pairs; a null value is left out. */
    private static String json(Object... pairs) {
        try {
            JSONObject out = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                out.putOpt((String) pairs[i], pairs[i + 1]);
            }
            return out.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private String reply(String jsonStr, String key, JSONObject source) {
        try {
            JSONObject out = new JSONObject();
            if (!running) {
                return out.put("reply_code", "NOSTART").toString();
            }
            JSONObject request;
            try {
                request = new JSONObject(jsonStr);
            } catch (JSONException | NullPointerException e) {
                return out.put("reply_code", "BADJSON").toString();
            }
            out.put("reply_code", "OK");
            out.put("reply_type", request.optString("type"));
            out.put(key, source.opt(key));
            return out.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Checks one line of the upgrade list, "model version", against the installed "model
     * version". Another model gives "" (not this line); a newer version gives new_sw, the same or
     * an older one check_over.
     */
    public String checkUpgradeVString(String line, String oldVersion) {
        String[] offered = line == null ? new String[0] : line.trim().split("\\s+");
        String[] installed = oldVersion == null ? new String[0] : oldVersion.trim().split("\\s+");
        if (offered.length < 2 || installed.length < 2 || !offered[0].equals(installed[0])) {
            return "";
        }
        String word = compareVersions(offered[1], installed[1]) > 0 ? "new_sw" : "check_over";
        return "{\"state\":0, \"" + word + "\":\"" + offered[1] + "\"}";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
