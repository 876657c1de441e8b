/*
 * Sends the recording flag as the status of the VIDEO_CTRL PUT command, then replaces it with the
 * status the device reports back.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * The single recording field is both the request value and, after parseResponse, the state read
 * from the reply.
 */
public class VideoControlCmd extends BaseCmd {

    public boolean recording;

    public VideoControlCmd() {
        super("VIDEO_CTRL", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("status", recording ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Only "1" reads as true, so a reply without status resets recording to false.
        recording = "1".equals(jsonObject.optString("status"));
        return 0;
    }

    public boolean getRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
