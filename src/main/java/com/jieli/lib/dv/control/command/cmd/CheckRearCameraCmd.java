/*
 * Asks with a GET and no params whether the rear camera stream is active and, if it is, with which
 * width, height, fps, bitrate and format.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取后视实时视频状态
 */
public class CheckRearCameraCmd extends BaseCmd {

    public boolean active; //后视摄像头是否打开
    public int width;
    public int height;
    public int fps;
    public int bitrate;
    public int format;

    public CheckRearCameraCmd() {
        super("PULL_VIDEO_STATUS", "GET");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // When status is not "1" the five stream fields are left untouched, so they keep earlier
        // values, or 0 on a new instance; read them only when active is true.
        active = "1".equals(jsonParams.optString("status"));
        if (active) {
            width = jsonParams.optInt("w", -1);
            height = jsonParams.optInt("h", -1);
            fps = jsonParams.optInt("fps", -1);
            // Unlike the stream commands, a missing rate here falls back to -1.
            bitrate = jsonParams.optInt("rate", -1);
            format = jsonParams.optInt("format", -1);
        }
        return 0;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public boolean isActive() {
        return active;
    }
}
