/*
 * Sends a NET_OTA_SINGLE PUT that always carries status 1, and records whether the reply's status
 * is also 1.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 网络OTA 命令
 */
public class NetOtaSingleCmd extends BaseCmd {

    public boolean otaSingle;

    public NetOtaSingleCmd() {
        super("NET_OTA_SINGLE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("status", "1");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing status defaults to the text 0, so otaSingle is set only when the reply holds
        // 1.
        otaSingle = response.optString("status", "0").equalsIgnoreCase("1");
        return 0;
    }

    public boolean getOtaSingle() {
        return otaSingle;
    }
}
