/*
 * Sets or reads the Wi-Fi working mode with the WIFI_MODE PUT command, built on AbsWiFiChannelCmd
 * rather than BaseCmd. moduleMode is sent as the status parameter and overwritten by the reply's
 * status.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.AbsWiFiChannelCmd;

import org.json.JSONObject;

/**
 * 设置Wi-Fi工作模式
 */
public class WiFiModuleCmd extends AbsWiFiChannelCmd {

    public int moduleMode;

    public WiFiModuleCmd() {
        super("WIFI_MODE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("status", String.valueOf(moduleMode));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // A missing or non-numeric status becomes -1, and the method returns 0 either way.
        moduleMode = jsonObject.optInt("status", -1);
        return 0;
    }

    public int getModuleMode() {
        return moduleMode;
    }

    public void setModuleMode(int moduleMode) {
        this.moduleMode = moduleMode;
    }
}
