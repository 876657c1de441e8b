/*
 * Formats the SD card with a PUT that sends no params, and records success when the reply's frm is
 * "1".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 格式化SD卡
 */
public class FormatCardCmd extends BaseCmd {

    public boolean formatted;

    public FormatCardCmd() {
        super("FORMAT", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A missing frm reads as not formatted.
        formatted = "1".equals(jsonParams.optString("frm"));
        return 0;
    }

    public boolean isFormatted() {
        return formatted;
    }
}
