/*
 * Sends picture quality as qua in a PHOTO_QUALITY PUT and reads the reply's qua back into quality.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 图片质量 命令
 */
public class PictureQualityCmd extends BaseCmd {

    /**
     * Three named levels, 0 to 2; getParams does not check the field against them.
     */
    public static final int QUALITY_0 = 0;
    public static final int QUALITY_1 = 1;
    public static final int QUALITY_2 = 2;

    public int quality;

    public PictureQualityCmd() {
        super("PHOTO_QUALITY", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("qua", String.valueOf(quality));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric qua becomes -1, so a reply without it cannot be read as level
        // 0.
        quality = response.optInt("qua", -1);
        return 0;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
