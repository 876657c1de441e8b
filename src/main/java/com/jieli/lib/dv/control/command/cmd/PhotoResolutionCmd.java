/*
 * Sends a photo resolution number as res in a PHOTO_RESO PUT and reads the reply's res back into
 * resolution, so one instance serves both setting and reading.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 拍照分辨率 命令
 */
public class PhotoResolutionCmd extends BaseCmd {

    /**
     * Eight numbered choices, 0 to 7; their mapping to sizes is not defined here, and the field is
     * sent without checking against them.
     */
    public static final int RESOLUTION_0 = 0;
    public static final int RESOLUTION_1 = 1;
    public static final int RESOLUTION_2 = 2;
    public static final int RESOLUTION_3 = 3;
    public static final int RESOLUTION_4 = 4;
    public static final int RESOLUTION_5 = 5;
    public static final int RESOLUTION_6 = 6;
    public static final int RESOLUTION_7 = 7;

    public int resolution;

    public PhotoResolutionCmd() {
        super("PHOTO_RESO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("res", String.valueOf(resolution));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric res gives -1, outside 0 to 7.
        resolution = response.optInt("res", -1);
        return 0;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
}
