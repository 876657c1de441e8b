package com.bririrex.app.sdk.bz.device.model;

/** A camera reached through the cloud (4G): its cloud id. */
public class CloudDevice extends CameraDevice {
    public String cloudId;
}
