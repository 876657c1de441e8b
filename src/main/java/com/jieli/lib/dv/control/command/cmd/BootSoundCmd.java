/*
 * Turns the power on/off prompt sound on or off; the setting is sent and read back as bvo "1" or
 * "0".
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 设置开关机提示音
 */
public class BootSoundCmd extends BaseCmd {

    public boolean bootSound;

    public BootSoundCmd() {
        super("BOARD_VOICE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("bvo", bootSound ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Only "1" enables the sound; a missing bvo reads as off.
        bootSound = "1".equals(jsonParams.optString("bvo"));
        return 0;
    }

    public boolean isBootSound() {
        return bootSound;
    }

    public void setBootSound(boolean bootSound) {
        this.bootSound = bootSound;
    }
}
