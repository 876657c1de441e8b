/*
 * Sets the device time: date is sent as a string under the date key and is replaced by the date
 * the reply returns.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 设置时间
 */
public class DateTimeCmd extends BaseCmd {

    public String date;

    public DateTimeCmd() {
        super("DATE_TIME", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("date", date);
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A missing date reads back as an empty string.
        date = jsonParams.optString("date");
        return 0;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
