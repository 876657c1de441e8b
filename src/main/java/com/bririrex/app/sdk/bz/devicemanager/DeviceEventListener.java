/*
 * A base for listeners of camera connection and event notices; being abstract it must be
 * subclassed, though a subclass need override none of its eight callbacks.
 */
package com.bririrex.app.sdk.bz.devicemanager;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;

/** Told of the camera's Wi-Fi, network and events. Every callback does nothing unless overridden. */
public abstract class DeviceEventListener {
    public void onWifiConnected(CameraDevice device) { }
    public void onCameraWifiConnected(CameraDevice device) { }
    public void onWifiStateChanged(boolean wifiConnected) { }
    public void onNetChanged(CameraDevice.NetInfo netInfo) { }
    public void onDisconnected(boolean byUser) { }
    public void onDeviceSwitched(CameraDevice device) { }
    /**
     * The event carries its kind as an int type, the camera it came from and a data object.
     */
    public void onDeviceEvent(DeviceEvent event) { }
    public void onLockStateChanged(boolean locked) { }
}
