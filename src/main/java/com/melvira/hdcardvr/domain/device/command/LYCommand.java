/*
 * Mutable holder filled field by field through its setters. A command reply uses cmd, status,
 * value and string. A Wi-Fi settings reply uses only ssid and psw, so the other fields stay null.
 */
package com.melvira.hdcardvr.domain.device.command;

/**
 * One reply of an LY camera ({@code <Function><Cmd/><Status/><Value/><String/></Function>}), or its
 * Wi-Fi settings ({@code <LIST><SSID/><PASSPHRASE/></LIST>}).
 */
public class LYCommand {
    /**
     * Every field starts null and stays null until its setter runs, so a reader has to treat null
     * as absent.
     */
    private String cmd;
    private String status;
    private String value;
    private String string;
    private String ssid;
    private String psw;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }
}
