package com.bririrex.app.sdk.bz.devicemanager.event;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** Something a camera reported: its kind (1 Wi-Fi switched, 2 event recorded, 3 storage ...), the camera and data. */
public class DeviceEvent {
    public final int type;
    public final CameraDevice device;
    public final Object data;

    public DeviceEvent(int type, CameraDevice device, Object data) {
        this.type = type;
        this.device = device;
        this.data = data;
    }
}
