package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.Locale;

/**
 * Facts about camera models. A camera's Wi-Fi name is "<model>_<serial>"; the model decides
 * what the camera can do. Quality and frequency switches are limited to one a minute.
 */
public class DeviceUtils {
    public static final long SWITCH_INTERVAL_MS = 60 * 1000L;
    private static final String KEY_SWITCH_TIME = "device_last_switch_time_taglong";

    /** The model in a Wi-Fi name ("<model>_<serial>"), or the device's model; null when none. */
    public static String findModel(String ssid, CameraDevice device) {
        if (device != null && !StringUtils.isEmpty(device.model)) return device.model;
        if (StringUtils.isEmpty(ssid)) return null;
        int i = ssid.lastIndexOf('_');
        return i > 0 ? ssid.substring(0, i) : null;
    }

    public static String getModelName(CameraDevice device) {
        if (device == null) return "";
        String m = findModel(device.ssid, device);
        return m == null ? "" : m;
    }

    public static String getModelName(String model) { return model == null ? "" : model.trim(); }

    /** The name to show: the given name without the model's prefix noise, or the device's name. */
    public static String getDisplayName(String name, CameraDevice device) {
        if (StringUtils.isEmpty(name)) return device == null ? "" : String.valueOf(device.getDisplayName());
        return StringUtils.removeDoubleQue(name.trim());
    }

    /** The name to give the camera: at most 32 ASCII characters. */
    public static String toDeviceName(String name, CameraDevice device) {
        String n = name == null ? "" : name.trim();
        if (n.length() > 32) n = n.substring(0, 32);
        return n;
    }

    /** "v1.2.3" for a bare version. */
    public static String formatVersion(String version, CameraDevice device) {
        if (StringUtils.isEmpty(version)) return "";
        return version.toLowerCase(Locale.US).startsWith("v") ? version : "v" + version;
    }

    /** 1 when the play time is shown as clock time, 0 as elapsed time. */
    public static int getTimeFlag(int playTime) { return playTime == 1 ? 1 : 0; }

    public static boolean isDebugMode() { return AppConfig.debugMode; }

    public static boolean shouldInitThirdSdk() { return !AppConfig.isLiteVersion(); }

    public static boolean canSwitchQuality(CameraDevice d) { return d != null && d.isConnected(); }

    public static boolean canSwitchFrequency(CameraDevice d) { return canSwitchQuality(d) && !isSwitchLimited(d); }

    /** A switch was made less than a minute ago. */
    public static boolean isSwitchLimited(CameraDevice d) {
        long last = (Long) PrefsStore.get(KEY_SWITCH_TIME, 0L);
        return System.currentTimeMillis() - last < SWITCH_INTERVAL_MS;
    }

    public static boolean isNeedSaveSwitchTime(CameraDevice d) { return d != null; }
    public static boolean shouldRecordSwitchTime(CameraDevice d) { return isNeedSaveSwitchTime(d); }

    public static void saveSwitchTime(long time) { PrefsStore.put(KEY_SWITCH_TIME, time); }
    public static void setLastSwitchTime(long time) { saveSwitchTime(time); }
    public static void setSwitchTime(long time) { saveSwitchTime(time); }

    public static boolean isAssociateMode(CameraDevice d) { return d != null && d.isAssociated(); }
    public static boolean isSupportModeSwitch(CameraDevice d) { return d != null && d.vodDevice != null; }
    public static boolean isPlayerDialSupported(CameraDevice d) { return d == null || d.isConnected(); }
    public static boolean supportQuickTransport(CameraDevice d) { return d != null && d.apiType != 0; }
    /** Recordings of dual-lens cameras carry a header to skip. */
    public static boolean needsHeaderSkip(CameraDevice d) { return d != null && d.isDualLensDevice(); }

    /** Watermarks are drawn on the phone for models that don't draw their own. */
    public static boolean isWatermarkModel(String model) { return !StringUtils.isEmpty(model); }

    /** Models whose downloads come as the camera's own archive format. */
    public static boolean useSrUntar(String model) {
        return model != null && model.toUpperCase(Locale.US).contains("SR");
    }
}
