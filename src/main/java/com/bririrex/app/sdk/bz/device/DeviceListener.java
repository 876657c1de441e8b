/*
 * Callback contract for camera events: every method is a default no-op, so an implementer
 * overrides only the forms it handles and the rest do nothing. The device callbacks each receive
 * the CameraDevice concerned, onConnectLost a boolean flag and onDeviceEvent a DeviceEvent.
 */
package com.bririrex.app.sdk.bz.device;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;

/**
 * Told when a camera connects, disconnects or changes. Listeners override the form they know;
 * DeviceService calls every form.
 */
public interface DeviceListener {
    default void onDeviceConnected(CameraDevice device) { }

    default void onDeviceDisconnected(CameraDevice device) { }

    default void onDeviceUpdated(CameraDevice device) { }

    default void onDeviceUpdate(CameraDevice device) { }

    default void onDeviceDisconnect(CameraDevice device) { }

    default void onDeviceStateChanged(CameraDevice device) { }

    default void onDeviceChanged(CameraDevice device) { }

    default void onDeviceOffline(CameraDevice device) { }

    default void onDeviceReconnect(CameraDevice device) { }

    default void onDeviceSwitched(CameraDevice device) { }

    /**
     * Unlike the device callbacks, this one carries no camera, only the flag the caller passes.
     */
    default void onConnectLost(boolean reasonRecycleClient) { }

    default void onDeviceEvent(DeviceEvent event) { }
}
