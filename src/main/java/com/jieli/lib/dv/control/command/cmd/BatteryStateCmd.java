/*
 * Queries the battery with a GET that sends no params; the reply's level is stored and compares
 * against the LEVEL_ constants, from 0 (empty) to 4 (full).
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取电池状态
 */
public class BatteryStateCmd extends BaseCmd {

    public static final int LEVEL_EMPTY = 0;    //电量：0格
    public static final int LEVEL_LOW = 1; //电量：1格
    public static final int LEVEL_MEDIUM = 2; //电量：2格
    public static final int LEVEL_HIGH = 3; //电量：3格
    public static final int LEVEL_FULL = 4; //电量：4格

    public int level;

    public BatteryStateCmd() {
        super("BAT_STATUS", "GET");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A level of -1 means the reply had no level.
        level = jsonParams.optInt("level", -1);
        return 0;
    }

    public int getLevel() {
        return level;
    }
}
