package com.bririrex.app.sdk.bz.device.model;

/** One logon to a camera: the client, its name and when. */
public class LogonInfo {
    public String clientId = "";
    public String name;
    public String time;
}
