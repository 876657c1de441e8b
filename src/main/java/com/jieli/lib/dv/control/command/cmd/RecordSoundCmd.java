/*
 * Toggles recording sound: recordSound is sent as mic 1 or 0 in a VIDEO_MIC PUT and replaced by
 * the reply's mic.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 录像声音 命令
 */
public class RecordSoundCmd extends BaseCmd {
    public boolean recordSound;
    public RecordSoundCmd() {
        super("VIDEO_MIC", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("mic", recordSound ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Only the text 1 means on; a missing mic reads as an empty string and turns the field
        // off.
        recordSound = "1".equals(response.optString("mic"));
        return 0;
    }

    public boolean getRecordSound() {
        return recordSound;
    }

    public void setRecordSound(boolean recordSound) {
        this.recordSound = recordSound;
    }
}
