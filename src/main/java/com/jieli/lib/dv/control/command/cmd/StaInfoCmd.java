/*
 * Sends station-mode Wi-Fi details to the device as the STA_SSID_INFO PUT command. The setters
 * fill ssid, pwd and status before sending, and getParams turns them into string parameters.
 * parseResponse then overwrites ssid and pwd from the reply but leaves status as it was.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * STA模式下的SSID信息
 */
public class StaInfoCmd extends BaseCmd {

    public String ssid, pwd;
    public boolean status;

    public StaInfoCmd() {
        super("STA_SSID_INFO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("ssid", ssid);
        items.put("pwd", pwd);
        // The boolean travels as "1" or "0", matching how the other flag commands here encode
        // booleans.
        items.put("status", status ? "1" : "0");
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        ssid = jsonObject.optString("ssid");
        // A missing key gives an empty string, not null, and the method returns 0 whatever the
        // reply holds.
        pwd = jsonObject.optString("pwd");
        return 0;
    }

    public String getPwd() {
        return pwd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
