/*
 * Sends the parameterless VIDEO_CYC_SAVEFILE PUT command and records whether the reply's status
 * field reads "1".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 触发保存视频
 */
public class TriggerSaveVideoCmd extends BaseCmd {

    public boolean saveTriggered;

    public TriggerSaveVideoCmd() {
        super("VIDEO_CYC_SAVEFILE", "PUT");
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Any other status text, or no status at all, leaves saveTriggered false, and the method
        // still returns 0.
        saveTriggered = "1".equals(jsonObject.optString("status"));
        return 0;
    }

    public boolean getSaveTriggered() {
        return saveTriggered;
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }
}
