/*
 * Sets or reads the TV mode through the TV_MODE PUT command. tvMode is sent as the tvm parameter
 * and then overwritten with the reply's tvm value.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * TV模式
 */
public class TvModeCmd extends BaseCmd {

    /**
     * These are named mode values, but setTvMode does not restrict tvMode to these two.
     */
    public static final int TV_MODE_0 = 0;

    public static final int TV_MODE_1 = 1;

    /**
     * TV模式
     */
    public int tvMode;

    public TvModeCmd() {
        super("TV_MODE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        // The int is sent as its decimal text, so TV_MODE_1 becomes "1" and a -1 left by an
        // earlier parse would go out as "-1".
        items.put("tvm", String.valueOf(tvMode));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // -1 when the reply lacks a numeric tvm value.
        tvMode = jsonObject.optInt("tvm", -1);
        return 0;
    }

    public int getTvMode() {
        return tvMode;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }
}
