/*
 * Turns the talk state on or off through the RT_TALK_CTL PUT command. talking is sent as status
 * "1" or "0", and the status echoed in the reply replaces it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 语音对讲
 */
public class VoiceIntercomCmd extends BaseCmd {

    public boolean talking;

    public VoiceIntercomCmd() {
        super("RT_TALK_CTL", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("status", talking ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // Any status other than the exact string "1", or none at all, leaves talking false.
        talking = "1".equals(jsonObject.optString("status"));
        return 0;
    }

    public boolean getTalking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }

}
