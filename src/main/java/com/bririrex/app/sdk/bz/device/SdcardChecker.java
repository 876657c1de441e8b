package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** Whether the camera can report its SD card's state. */
public class SdcardChecker {
    public static boolean isSupported(CameraDevice d) { return d != null && d.isConnected(); }
}
