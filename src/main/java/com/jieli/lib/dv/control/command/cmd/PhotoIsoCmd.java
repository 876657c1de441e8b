/*
 * Carries the photo ISO setting as iso in a PHOTO_ISO PUT and stores the reply's iso in the same
 * field.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 拍照ISO 命令
 */
public class PhotoIsoCmd extends BaseCmd {

    /**
     * Named values are 0, 100, 200 and 400; any int is sent as it is.
     */
    public static final int ISO_0 = 0;
    public static final int ISO_100 = 100;
    public static final int ISO_200 = 200;
    public static final int ISO_400 = 400;

    public int iso;

    public PhotoIsoCmd() {
        super("PHOTO_ISO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("iso", String.valueOf(iso));
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // A missing or non-numeric iso becomes -1, which matches no constant.
        iso = response.optInt("iso", -1);
        return 0;
    }

    public int getIso() {
        return iso;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }
}
