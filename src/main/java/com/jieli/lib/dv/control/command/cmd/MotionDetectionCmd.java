/*
 * Toggles motion detection: the boolean goes out as mot 1 or 0 in a MOVE_CHECK PUT and is rebuilt
 * from the reply's mot.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 移动侦测 命令
 */
public class MotionDetectionCmd extends BaseCmd {
    public boolean motionDetection;

    public MotionDetectionCmd() {
        super("MOVE_CHECK", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("mot", motionDetection ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // The reply decides the field outright; mot missing or anything but the text 1 leaves
        // motion detection recorded as off.
        motionDetection = "1".equals(response.optString("mot"));
        return 0;
    }

    public boolean getMotionDetection() {
        return motionDetection;
    }

    public void setMotionDetection(boolean motionDetection) {
        this.motionDetection = motionDetection;
    }
}
