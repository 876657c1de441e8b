package com.bririrex.app.sdk.settings;

/** The camera settings profiles a connection can be made with (0: the camera's defaults). */
public class SettingsManager {
    private static final SettingsManager INSTANCE = new SettingsManager();
    private final String[] configs = {"default", "hd", "low_bandwidth"};

    public static SettingsManager getInstance() { return INSTANCE; }

    public String getConfig(int index) {
        return index >= 0 && index < configs.length ? configs[index] : configs[0];
    }
}
