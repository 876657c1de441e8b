package com.bririrex.app.sdk.core.common;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;

/**
 * What the app can do with a camera (null: the current one): filters, location, offline maps,
 * exposure and track overlays, the auto-rotate of the player. Based on the build and the camera.
 */
public class DeviceCapability {
    public static boolean isSupported(CameraDevice d) { return true; }
    public static boolean isEnabled(CameraDevice d) { return true; }
    public static boolean isFilterSupported(CameraDevice d) { return true; }
    public static boolean supportsFilter(CameraDevice d) { return isFilterSupported(d); }
    public static boolean supportsLocation(CameraDevice d) { return AppConfig.supportMap; }
    public static boolean isOffmapsSupported(CameraDevice d) { return AppConfig.supportMap && !AppConfig.isMapHidden(); }
    public static boolean supportExposure(CameraDevice d) { return true; }
    public static boolean supportTrace(CameraDevice d) { return AppConfig.supportMap; }
    /** The player turns with the phone unless the build forces landscape. */
    public static boolean checkAutoGrivate(CameraDevice d) { return !AppConfig.isForceLandscape(); }
}
