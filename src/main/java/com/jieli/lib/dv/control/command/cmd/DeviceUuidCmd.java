/*
 * Reads the device's unique id with a GET that sends no params.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取设备唯一识别码
 */
public class DeviceUuidCmd extends BaseCmd {

    public String uuid;

    public DeviceUuidCmd() {
        super("UUID", "GET");
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // An absent uuid leaves an empty string.
        uuid = jsonParams.optString("uuid");
        return 0;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }
}
