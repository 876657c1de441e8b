/*
 * Sends the photo exposure value as exp in a PHOTO_EXP PUT and reads the reply's exp back into
 * exposure.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 拍照曝光 命令
 */
public class PhotoExposureCmd extends BaseCmd {

    /**
     * The constants name the ends, 3 and -3; exposure is sent without being clamped to them.
     */
    public static final int EXPOSURE_POSITIVE_3 = 3;
    public static final int EXPOSURE_NEGATIVE_3 = -3;

    public int exposure;

    public PhotoExposureCmd() {
        super("PHOTO_EXP", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("exp", String.valueOf(exposure));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // With no fallback given, a missing exp reads as 0, the same as a real zero step.
        exposure = response.optInt("exp");
        return 0;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }
}
