/*
 * Sends a KEEP_ALIVE_INTERVAL GET with no parameters and stores the reply's timeout for
 * getTimeout.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取保活时间间隔 命令
 */
public class KeepAliveIntervalCmd extends BaseCmd {

    public int timeout;

    public KeepAliveIntervalCmd() {
        super("KEEP_ALIVE_INTERVAL", "GET");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric timeout falls back to 3000.
        timeout = response.optInt("timeout", 3000);
        return 0;
    }

    public int getTimeout() {
        return timeout;
    }
}
