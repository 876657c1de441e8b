package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.a_2;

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
    public a_2<String, String> getParams() {
        a_2<String, String> items = new a_2<>();
        // The flag goes out under key def as "1" or "0".
        items.put("def", defaultFlag ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Only the exact text "1" sets the flag. A missing key, "0" or any other value reads as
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
