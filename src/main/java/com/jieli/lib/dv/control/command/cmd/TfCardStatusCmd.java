/*
 * Asks for the TF card state with the parameterless SD_STATUS GET command and records whether the
 * reply's online field reads "1".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取TF卡状态
 */
public class TfCardStatusCmd extends BaseCmd {
    public boolean online;

    public TfCardStatusCmd() {
        super("SD_STATUS", "GET");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Anything other than the exact string "1", including a missing key, leaves online false.
        online = "1".equals(jsonObject.optString("online"));
        return 0;
    }

    public boolean getOnline() {
        return online;
    }
}
