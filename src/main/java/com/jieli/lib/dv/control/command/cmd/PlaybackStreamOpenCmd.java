/*
 * Opens a timeline playback stream with a TIME_AXIS_PLAY PUT carrying a file path and an offset;
 * the reply is not read. Set path and offset before getParams.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 打开回放流 命令
 */
public class PlaybackStreamOpenCmd extends BaseCmd {

    public String path;
    public int offset;

    public PlaybackStreamOpenCmd() {
        super("TIME_AXIS_PLAY", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // An unset path is put as null and an unset offset as 0.
        params.put("path", path);
        params.put("offset", String.valueOf(offset));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        return 0;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
