/*
 * Sends the SYSTEM_DEFAULT PUT command with a single def flag and reads the same key back.
 * defaultFlag therefore holds the request value until parseResponse replaces it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 系统恢复默认设置
 */
public class SystemDefaultCmd extends BaseCmd {

    public boolean defaultFlag;

    public SystemDefaultCmd() {
        super("SYSTEM_DEFAULT", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("def", defaultFlag ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Only the exact string "1" counts as true, so a missing key, "0" or any other text gives
        // false.
        defaultFlag = "1".equals(jsonObject.optString("def"));
        return 0;
    }

    public boolean getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
