/*
 * Turns dual recording on or off; the setting is sent and read back as two "1" or "0".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 开启/关闭 双录
 */
public class DualVideoCmd extends BaseCmd {

    public boolean dualVideo; //是否双录

    public DualVideoCmd() {
        super("DOUBLE_VIDEO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("two", dualVideo ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Only "1" enables dual recording; a missing two reads as off.
        dualVideo = "1".equals(jsonParams.optString("two"));
        return 0;
    }

    public boolean isDualVideo() {
        return dualVideo;
    }

    public void setDualVideo(boolean dualVideo) {
        this.dualVideo = dualVideo;
    }
}
