package com.bririrex.app.sdk.bz.config.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The camera last bound, as the background service keeps it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo2 {
    public String ssid;
    public String bssid;
    public String password;
    public String ip;
    public boolean isValid;
    public boolean autoDownload = true;

    @Override
    public String toString() { return bssid != null ? bssid : String.valueOf(ssid); }
}
