package com.bririrex.app.sdk.transport.model;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** A command to a camera: its name and its parameters. */
public class Command {
    public String name;
    public String params;
    public CameraDevice device;

    public Command(CameraDevice device) {
        this.device = device;
    }
}
