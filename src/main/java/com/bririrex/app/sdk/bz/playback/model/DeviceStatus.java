package com.bririrex.app.sdk.bz.playback.model;

/**
 * A camera's GPS state during play: 0 none, 1 fixed 2D, 2 fixed 3D, 3 unknown. Callers read it
 * as status, state, gpsStatus or type; all hold the same value.
 */
public class DeviceStatus {
    public int status;
    public int state;
    public int gpsStatus;
    public int type;

    public DeviceStatus() {
        this(3);
    }

    public DeviceStatus(int status) {
        set(status);
    }

    public void set(int s) { status = state = gpsStatus = type = s; }
}
