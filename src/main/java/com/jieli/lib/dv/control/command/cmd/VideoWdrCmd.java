/*
 * Sets or reads the video WDR switch with the VIDEO_WDR PUT command. wdrEnabled is sent as wdr "1"
 * or "0", and the reply's wdr value overwrites it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 视频WDR开关
 */
public class VideoWdrCmd extends BaseCmd {

    public boolean wdrEnabled;

    public VideoWdrCmd() {
        super("VIDEO_WDR", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("wdr", wdrEnabled ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Only the exact string "1" counts as enabled, so a reply without wdr switches the flag
        // off.
        wdrEnabled = "1".equals(jsonObject.optString("wdr"));
        return 0;
    }

    public boolean getWdrEnabled() {
        return wdrEnabled;
    }

    public void setWdrEnabled(boolean wdrEnabled) {
        this.wdrEnabled = wdrEnabled;
    }
}
