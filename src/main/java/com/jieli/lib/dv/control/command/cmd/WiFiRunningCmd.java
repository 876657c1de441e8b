/*
 * Reads or sends the Wi-Fi running mode with the WIFI_RUN_MODE PUT command, built on
 * AbsWiFiChannelCmd. runMode is sent as status and overwritten by the reply's status.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.AbsWiFiChannelCmd;

import org.json.JSONObject;

/**
 * Wi-Fi运行模式
 */
public class WiFiRunningCmd extends AbsWiFiChannelCmd {

    /**
     * There is no setter, so runMode is sent as 0 unless it is assigned directly or set by an
     * earlier parse.
     */
    public int runMode;

    public WiFiRunningCmd() {
        super("WIFI_RUN_MODE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("status", String.valueOf(runMode));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // A missing or non-numeric status becomes -1.
        runMode = jsonObject.optInt("status", -1);
        return 0;
    }

    public int getRunMode() {
        return runMode;
    }
}
