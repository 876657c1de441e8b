/*
 * Sends a photo mode as phm in a SELF_TIMER PUT and reads two values from the reply: the remaining
 * time and the photo mode. Only photoMode goes out; timeLeft is set only by parseResponse.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 自拍倒计时 命令
 */
public class SelfTimerCmd extends BaseCmd {

    public static final int TIMER_DELAY_A = 0;
    public static final int TIMER_DELAY_B = 0;
    public static final int TIMER_DELAY_C = 0;
    public static final int TIMER_DELAY_D = 0;

    public int timeLeft;
    public int photoMode;
    public SelfTimerCmd() {
        super("SELF_TIMER", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("phm", String.valueOf(photoMode));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Each key missing or non-numeric gives -1, so timeleft -1 marks a reply without a
        // countdown value.
        timeLeft = response.optInt("timeleft", -1);
        photoMode = response.optInt("phm", -1);
        return 0;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getPhotoMode() {
        return photoMode;
    }

    public void setPhotoMode(int photoMode) {
        this.photoMode = photoMode;
    }
}
