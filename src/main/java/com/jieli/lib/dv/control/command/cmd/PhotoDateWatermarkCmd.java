/*
 * Controls the date watermark on photos: dateWatermark is sent as dat 1 or 0 in a PHOTO_DATE PUT
 * and read back from the reply's dat.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 拍照日期水印 命令
 */
public class PhotoDateWatermarkCmd extends BaseCmd {
    public boolean dateWatermark;

    public PhotoDateWatermarkCmd() {
        super("PHOTO_DATE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("dat", dateWatermark ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Only the text 1 turns the watermark on; a reply without dat sets the field false,
        // whatever was sent.
        dateWatermark = "1".equals(response.optString("dat"));
        return 0;
    }

    public boolean getDateWatermark() {
        return dateWatermark;
    }

    public void setDateWatermark(boolean dateWatermark) {
        this.dateWatermark = dateWatermark;
    }
}
