/*
 * Sends the screen-saver delay as pro in a SCREEN_PRO PUT and reads the reply's pro back into
 * protector.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 屏幕保护 命令
 */
public class ScreenProtectorCmd extends BaseCmd {

    /**
     * Named delays are 0, 30, 60 and 120; any other int is sent unchanged.
     */
    public static final int PROTECTOR_DELAY_0 = 0;
    public static final int PROTECTOR_DELAY_30 = 30;
    public static final int PROTECTOR_DELAY_60 = 60;
    public static final int PROTECTOR_DELAY_120 = 120;

    public int protector;

    public ScreenProtectorCmd() {
        super("SCREEN_PRO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("pro", String.valueOf(protector));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric pro falls back to 0, so it cannot be told from
        // PROTECTOR_DELAY_0.
        protector = response.optInt("pro", 0);
        return 0;
    }

    public int getProtector() {
        return protector;
    }

    public void setProtector(int protector) {
        this.protector = protector;
    }
}
