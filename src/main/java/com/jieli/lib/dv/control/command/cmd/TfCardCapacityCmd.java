/*
 * Queries TF card capacity with the parameterless TF_CAP GET command and stores the reply's left
 * and total values as ints.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取TF卡总容量/可用容量
 */
public class TfCardCapacityCmd extends BaseCmd {

    public int remaining, total;

    public TfCardCapacityCmd() {
        super("TF_CAP", "GET");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Each value becomes -1 when its key is missing or not numeric, so a gap in the reply can
        // be told apart from a reported 0.
        remaining = jsonObject.optInt("left", -1);
        total = jsonObject.optInt("total", -1);
        return 0;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getTotal() {
        return total;
    }
}
