/*
 * NOTIFY command for recording state: it sends no params and reports recording when the reply's
 * status is "1".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 开始或停止录像
 */
public class AppVideoRecordCmd extends BaseCmd {

    public boolean recording;

    public AppVideoRecordCmd() {
        super("APP_VIDEO_REC", "NOTIFY");
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A missing or different status reads as not recording.
        recording = "1".equals(jsonParams.optString("status"));
        return 0;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }
}
