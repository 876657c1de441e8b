/*
 * Carries photo sharpness under the key acu of a PHOTO_SHARPNESS PUT, a key unlike the field name,
 * and parses the reply's acu back into sharpness.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 拍照锐度 命令
 */
public class PhotoSharpnessCmd extends BaseCmd {
    /**
     * Levels 0, 1 and 2 are named; other ints are sent unchanged.
     */
    public static final int SHARPNESS_0 = 0;
    public static final int SHARPNESS_1 = 1;
    public static final int SHARPNESS_2 = 2;

    public int sharpness;

    public PhotoSharpnessCmd() {
        super("PHOTO_SHARPNESS", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("acu", String.valueOf(sharpness));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // No acu, or a non-numeric one, leaves -1.
        sharpness = response.optInt("acu", -1);
        return 0;
    }

    public int getSharpness() {
        return sharpness;
    }

    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }
}
