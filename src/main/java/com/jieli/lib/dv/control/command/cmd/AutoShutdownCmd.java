/*
 * Sets the automatic shutdown delay, which is sent and read back under aff; DELAY_OFF (0) turns
 * automatic shutdown off.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 设置和获取自动关机
 */
public class AutoShutdownCmd extends BaseCmd {

    public static final int DELAY_OFF = 0; //关闭自动关机
    public static final int DELAY_3 = 3;
    public static final int DELAY_5 = 5;
    public static final int DELAY_10 = 10;

    public int delay;

    public AutoShutdownCmd() {
        super("AUTO_SHUTDOWN", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // delay is sent as it is, so values other than the listed constants are not blocked here.
        params.put("aff", String.valueOf(delay));
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A reply without aff leaves delay at -1.
        delay = jsonParams.optInt("aff", -1);
        return 0;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
