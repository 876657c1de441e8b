/*
 * Sends width, height, frame rate and an on or off status in a NET_SCR PUT, then overwrites all
 * four fields from the reply. The setters fill the request; after parseResponse only projecting
 * has a getter.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 屏幕投射 命令
 */
public class ScreenProjectionCmd extends BaseCmd {
    public int width;
    public int height;
    public int fps;
    public boolean projecting;

    public ScreenProjectionCmd() {
        super("NET_SCR", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Keys are w, h, fps and status; for 1280 by 720 at 30 frames with projecting true the map
        // holds w=1280, h=720, fps=30, status=1.
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        params.put("status", projecting ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        width = response.optInt("w", -1);
        height = response.optInt("h", -1);
        fps = response.optInt("fps", -1);
        projecting = "1".equals(response.optString("status"));
        return 0;
    }

    public boolean getProjecting() {
        return projecting;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setProjecting(boolean projecting) {
        this.projecting = projecting;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
