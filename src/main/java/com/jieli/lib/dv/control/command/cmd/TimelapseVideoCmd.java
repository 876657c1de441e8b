/*
 * Sets or reads the time-lapse interval through the VIDEO_INV PUT command. gap is sent as a
 * decimal string, and the reply's gap is stored back into the same field.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 延时摄影
 */
public class TimelapseVideoCmd extends BaseCmd {

    /**
     * 取消
     */
    public static final int GAP_OFF = 0;

    /**
     * These are preset gap values alongside GAP_OFF, but setGap accepts any int, not only these.
     */
    public static final int GAP_100 = 100;

    public static final int GAP_200 = 200;

    public static final int GAP_500 = 500;
    /**
     * 间隔时间
     */
    public int gap;

    public TimelapseVideoCmd() {
        super("VIDEO_INV", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("gap", String.valueOf(gap));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // A missing or non-numeric gap becomes -1, which is not one of the presets, so it cannot
        // be mistaken for GAP_OFF.
        gap = jsonObject.optInt("gap", -1);
        return 0;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }
}
