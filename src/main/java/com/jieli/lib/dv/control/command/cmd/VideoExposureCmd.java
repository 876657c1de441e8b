/*
 * Sets or reads the video exposure with the VIDEO_EXP PUT command. exposure is sent as the exp
 * parameter and replaced by the reply's exp.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 视频曝光值
 */
public class VideoExposureCmd extends BaseCmd {

    public int exposure;

    public VideoExposureCmd() {
        super("VIDEO_EXP", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("exp", String.valueOf(exposure));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // No fallback is given here, unlike the -1 used by several commands in this package. A
        // missing or non-numeric exp therefore becomes 0, which looks the same as a real 0.
        exposure = jsonObject.optInt("exp");
        return 0;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }
}
