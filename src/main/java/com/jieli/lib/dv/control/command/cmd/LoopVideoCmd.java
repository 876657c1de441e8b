/*
 * Carries the loop-recording cycle as cyc in a VIDEO_LOOP PUT and reads the reply's cyc back into
 * cycle.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 循环录像 命令
 */
public class LoopVideoCmd extends BaseCmd {

    /**
     * Named cycles are 0, 3, 5 and 10; getParams sends any int unchanged.
     */
    public static final int CYCLE_0 = 0;
    public static final int CYCLE_3 = 3;
    public static final int CYCLE_5 = 5;
    public static final int CYCLE_10 = 10;

    public int cycle;

    public LoopVideoCmd() {
        super("VIDEO_LOOP", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("cyc", String.valueOf(cycle));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric cyc gives -1, a value none of the constants uses.
        cycle = response.optInt("cyc", -1);
        return 0;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }
}
