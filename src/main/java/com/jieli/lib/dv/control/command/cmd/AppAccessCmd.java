/*
 * Announces the app to the device with a PUT that carries a fixed type "0" and the version set
 * through setVersion.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * App接入设备
 */
public class AppAccessCmd extends BaseCmd {
    public String version;

    public static AppAccessCmd newInstance() {
        return new AppAccessCmd();
    }

    public AppAccessCmd() {
        super("APP_ACCESS", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("type", "0");
        // Call setVersion first; a null version is sent as the text null.
        params.put("ver", version);
        return params;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        return 0;
    }
}
