/*
 * Turns burst shooting on or off; the setting is sent and read back as cyt "1" or "0".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 开启/关闭 连拍模式
 */
public class BurstShotCmd extends BaseCmd {
    public boolean burstShot; //是否开启连拍模式

    public BurstShotCmd() {
        super("BURST_SHOT", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("cyt", burstShot ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Only "1" enables burst mode; a missing cyt reads as off.
        burstShot = "1".equals(jsonParams.optString("cyt"));
        return 0;
    }


    public boolean isBurstShot() {
        return burstShot;
    }

    public void setBurstShot(boolean burstShot) {
        this.burstShot = burstShot;
    }
}
