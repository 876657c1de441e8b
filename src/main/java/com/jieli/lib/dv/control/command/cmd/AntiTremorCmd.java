/*
 * Turns electronic image stabilisation on or off: enabled is sent as sok "1" or "0" and read back
 * the same way.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 开启电子防抖
 */
public class AntiTremorCmd extends BaseCmd {

    public boolean enabled;

    public AntiTremorCmd() {
        super("ANTI_TREMOR", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("sok", enabled ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Only the text "1" counts as on; a missing sok reads as off.
        enabled = "1".equals(jsonParams.optString("sok"));
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
