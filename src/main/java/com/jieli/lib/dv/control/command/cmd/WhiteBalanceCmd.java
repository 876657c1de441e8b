/*
 * Sets or reads the white balance value with the WHITE_BALANCE PUT command. whiteBalance is sent
 * as a decimal string and replaced by the reply's value under the same key.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 白平衡
 */
public class WhiteBalanceCmd extends BaseCmd {

    public int whiteBalance;

    /**
     * getParams and parseResponse both use this one key, so the sent and read values always share
     * a name.
     */
    public final String wblKey = "wbl";

    public WhiteBalanceCmd() {
        super("WHITE_BALANCE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put(wblKey, String.valueOf(whiteBalance));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // A missing or non-numeric value gives -1 rather than 0.
        whiteBalance = jsonObject.optInt(wblKey, -1);
        return 0;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }
}
