package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;

/** Applies the settings at start: the current config, and the build's config. */
public class ConfigManager {
    public AppSettings.Config current() {
        AppSettings s = SdkManager.getInstance().settings;
        s.load();
        return s.config;
    }

    public AppSettings.Config getConfig() { return current(); }

    /** Makes the config the app's: unit, debug and locale from the preferences, and saves it. */
    public void apply(AppSettings.Config c) {
        AppConfig.updateConfig();
        SdkManager.getInstance().settings.save(c);
    }

    public void applyConfig(AppSettings.Config c) { apply(c); }
}
