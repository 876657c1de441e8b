/*
 * Sets or reads the video date watermark flag with the VIDEO_DATE PUT command. The flag is sent as
 * dat "1" or "0", and the reply's dat replaces it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 视频日期水印
 */
public class VideoDateWatermarkCmd extends BaseCmd {

    public boolean dateWatermark;

    public VideoDateWatermarkCmd() {
        super("VIDEO_DATE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("dat", dateWatermark ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Only the exact string "1" enables the flag, so a missing dat key turns it off.
        dateWatermark = "1".equals(jsonObject.optString("dat"));
        return 0;
    }

    public boolean getDateWatermark() {
        return dateWatermark;
    }

    public void setDateWatermark(boolean dateWatermark) {
        this.dateWatermark = dateWatermark;
    }
}
