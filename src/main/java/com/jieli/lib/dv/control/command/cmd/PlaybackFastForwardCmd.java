/*
 * Sets the fast-forward level for timeline playback with a TIME_AXIS_FAST_PLAY PUT, sending it
 * under the key level and reading the reply's level back into fastForwardLevel.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 回放 快进 命令
 */
public class PlaybackFastForwardCmd extends BaseCmd {

    /**
     * Seven named levels, 0 to 6; any int is sent as it stands.
     */
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_6 = 6;

    public int fastForwardLevel;

    public PlaybackFastForwardCmd() {
        super("TIME_AXIS_FAST_PLAY", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("level", String.valueOf(fastForwardLevel));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric level becomes -1, below LEVEL_0, which keeps it apart from a
        // real level 0.
        fastForwardLevel = response.optInt("level", -1);
        return 0;
    }

    public int getFastForwardLevel() {
        return fastForwardLevel;
    }

    public void setFastForwardLevel(int fastForwardLevel) {
        this.fastForwardLevel = fastForwardLevel;
    }
}
