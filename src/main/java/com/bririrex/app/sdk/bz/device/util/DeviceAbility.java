package com.bririrex.app.sdk.bz.device.util;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** What a camera's live view can show. */
public class DeviceAbility {
    /** One phone at a time may watch the camera. */
    public static boolean isOneToOneMode(CameraDevice d) { return d != null && d.apiType == 1; }

    /** The camera reports whether it is recording. */
    public static boolean isSupportRecordStatus(CameraDevice d) { return d != null && d.isConnected(); }
}
