/*
 * Sets digital zoom as two integers, value0 and value1, which are sent and read back under key_0
 * and key_1.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 设置数字变倍，一共两个值：value0和value1
 */
public class DigitalZoomCmd extends BaseCmd {
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;

    public final String key0Name = "key_0";
    public final String key1Name = "key_1";

    public int value0;
    public int value1;

    public DigitalZoomCmd() {
        super("DIGITAL_ZOOM", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        // Both values are always sent, so a value that was never set goes out as 0.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(key0Name, String.valueOf(value0));
        params.put(key1Name, String.valueOf(value1));
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Each missing key yields -1 on its own, so one value can be reported while the other
        // reads as -1.
        value0 = jsonParams.optInt(key0Name, -1);
        value1 = jsonParams.optInt(key1Name, -1);
        return 0;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue0() {
        return value0;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }

    public void setValue0(int value0) {
        this.value0 = value0;
    }
}
