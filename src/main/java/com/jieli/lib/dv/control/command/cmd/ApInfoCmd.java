/*
 * Sets the SSID and password of the device's access point with a PUT; status goes out as "1" or
 * "0" alongside them.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 获取或设置AP的SSID和PWD
 */
public class ApInfoCmd extends BaseCmd {

    public String ssid;
    public String pwd;
    public boolean status;

    public ApInfoCmd() {
        super("AP_SSID_INFO", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // An unset ssid or pwd is null here, and toJson writes it as the text null.
        params.put("ssid", ssid);
        params.put("pwd", pwd);
        params.put("status", status ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // The reply refreshes only ssid and pwd, each of which becomes an empty string when
        // missing; status is not read back.
        ssid = jsonParams.optString("ssid");
        pwd = jsonParams.optString("pwd");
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
