/*
 * Defines a CTP_KEEP_ALIVE PUT command with no parameters whose reply is ignored: getParams
 * returns null and parseResponse reads nothing and returns 0.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 保持控制通道 命令
 */
public class KeepAliveCmd extends BaseCmd {

    public KeepAliveCmd() {
        super("CTP_KEEP_ALIVE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject response) {
        return 0;
    }
}
