package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.prefs.PrefsStore;

/** Saving the device list, and whether the app joins the camera on its own. */
public class DeviceStorage {
    public void save() {
        CameraDevice d = SdkManager.getInstance().deviceService.getCurrentDevice();
        if (d != null) SdkManager.getInstance().deviceService.saveDevice(d);
    }

    public void setAutoConnect(boolean on) { PrefsStore.put("device_auto_connect_tagboolean", on); }

    public boolean isAutoConnect() { return (Boolean) PrefsStore.get("device_auto_connect_tagboolean", true); }
}
