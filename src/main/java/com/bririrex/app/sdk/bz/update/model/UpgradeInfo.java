package com.bririrex.app.sdk.bz.update.model;

import java.io.Serializable;

/** A firmware update for a camera model (key): version, size, where it was saved, and reboot times. */
public class UpgradeInfo implements Serializable {
    public String key;
    public String version;
    public String requiredVersion;
    public String url;
    public String des;
    public long fileSize;
    public String localPath;
    public int cameraRebootSec = 90;
    public int edogRebootSec = 60;
}
