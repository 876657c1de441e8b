/*
 * Sends a playback control status in a TIME_AXIS_PLAY_CTRL PUT and reads the reply's status back
 * into the same field.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 回放控制 命令
 */
public class PlaybackStreamControlCmd extends BaseCmd {
    /**
     * Three named states, 0 to 2; the code attaches no meaning to them.
     */
    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;

    public int status;
    public PlaybackStreamControlCmd() {
        super("TIME_AXIS_PLAY_CTRL", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("status", String.valueOf(status));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric status gives -1, which no state uses.
        status = response.optInt("status", -1);
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
