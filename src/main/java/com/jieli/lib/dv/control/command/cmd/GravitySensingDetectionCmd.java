/*
 * Carries a detection flag as status 1 or 0 under GEN_CHK with a NOTIFY operation, and parses the
 * same key back into detected.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 重力感应检测 命令
 */
public class GravitySensingDetectionCmd extends BaseCmd {

    public boolean detected;

    public GravitySensingDetectionCmd() {
        super("GEN_CHK", "NOTIFY");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("status", detected ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Only the exact text 1 sets detected; a missing status reads as an empty string and gives
        // false.
        detected = "1".equals(response.optString("status"));
        return 0;
    }

    public boolean getDetected() {
        return detected;
    }
}
