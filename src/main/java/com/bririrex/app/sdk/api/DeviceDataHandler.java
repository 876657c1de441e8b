package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/** Hands the data a camera pushes on its keep-alive channel to the device messages (265220). */
public class DeviceDataHandler {
    public static final int MSG_DEVICE_DATA = 265220;
    private final CameraDevice device;

    public DeviceDataHandler(CameraDevice device) { this.device = device; }

    public void onData(byte[] data, int length) {
        device.lastConnTime = System.currentTimeMillis();
        SdkManager.getInstance().devMgr.notifyMessage(MSG_DEVICE_DATA, new String(data, 0, length));
    }

    public void onClosed() {
        SdkManager.getInstance().devMgr.handleShakeHandsInterrupt(device);
    }
}
