/*
 * Sets or reads the key-sound switch: keySound goes out as kvo 1 or 0 in a KEY_VOICE PUT, and the
 * reply's kvo overwrites it.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 按键音 命令
 */
public class KeySoundCmd extends BaseCmd {
    public boolean keySound;

    public KeySoundCmd() {
        super("KEY_VOICE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("kvo", keySound ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Any kvo other than the text 1, including a missing key, turns keySound off, so a reply
        // without kvo clears the value that was sent.
        keySound = "1".equals(response.optString("kvo"));
        return 0;
    }

    public boolean getKeySound() {
        return keySound;
    }

    public void setKeySound(boolean keySound) {
        this.keySound = keySound;
    }
}
