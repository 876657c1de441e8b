/*
 * Sends gravity as the gra parameter of a GRA_SEN PUT and reads the reply's gra back into the same
 * field, so one instance holds the value both ways.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 重力感应 命令
 */
public class GravitySensingCmd extends BaseCmd {

    public static final int GRAVITY_LEVEL_0 = 0;
    public static final int GRAVITY_LEVEL_1 = 1;
    public static final int GRAVITY_LEVEL_2 = 2;
    public static final int GRAVITY_LEVEL_3 = 3;

    public int gravity;

    public GravitySensingCmd() {
        super("GRA_SEN", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("gra", String.valueOf(gravity));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric gra becomes -1, outside the 0 to 3 level constants, so it marks
        // a reply with no level.
        gravity = response.optInt("gra", -1);
        return 0;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
