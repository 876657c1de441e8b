package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 光频 命令
 */
public class LightFrequencyCmd extends BaseCmd {

    public static final int FREQUENCY_50 = 50;
    public static final int FREQUENCY_60 = 60;

    public int frequency;
    public LightFrequencyCmd() {
        super("LIGHT_FRE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("fre", String.valueOf(frequency));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric "fre" falls back to FREQUENCY_50, so a missing value
        // cannot be told apart from a real 50 reply.
        frequency = response.optInt("fre", FREQUENCY_50);
        return 0;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
