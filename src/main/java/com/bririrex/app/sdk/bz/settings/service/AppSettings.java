/*
 * Keeps the user's app settings in memory and copies them to and from the preferences store.
 * load() fills config and playerConfig, save() writes the Config flags back, and notifyChange
 * passes ids on to this dispatcher's listeners. The language is stored on its own as a language
 * tag and is also pushed into AppConfig when set.
 */
package com.bririrex.app.sdk.bz.settings.service;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.prefs.PrefsStore;

import java.util.Locale;

/**
 * The user's app settings (auto-download in the background and on Wi-Fi, Wi-Fi control, the
 * player's dial, data collection, language, the player's GPS info), kept in the module's
 * preferences; a change is announced with notifyChange (393473.. ids).
 */
public class AppSettings extends MessageDispatcher {
    /** The settings values. */
    public static class Config {
        /**
         * These defaults hold until load() runs, and they match the defaults load() passes to
         * PrefsStore, so a fresh install reads the same values.
         */
        public boolean autoDownBg = true;
        public boolean autoDownWifi = true;
        public boolean autoWifiCtrl = true;
        public boolean playerDial = true;
        public boolean collectData;
        public boolean themeEnabled;
    }

    /** The player's display options. */
    public static class PlayerConfig {
        /**
         * load() reads this value, but save(Config) leaves it untouched.
         */
        public boolean showGpsInfo = true;
    }

    public final Config config = new Config();
    public final PlayerConfig playerConfig = new PlayerConfig();
    /**
     * Both fields point back at this object, so either name reaches the same settings.
     */
    public final AppSettings settingsManager = this;
    public final AppSettings store = this;

    public void load() {
        config.autoDownBg = (Boolean) PrefsStore.get("set_auto_down_bg_tagboolean", true);
        config.autoDownWifi = (Boolean) PrefsStore.get("set_auto_down_wifi_tagboolean", true);
        config.autoWifiCtrl = (Boolean) PrefsStore.get("set_auto_wifi_ctrl_tagboolean", true);
        config.playerDial = (Boolean) PrefsStore.get("set_player_dial_tagboolean", true);
        config.collectData = (Boolean) PrefsStore.get("set_collect_data_tagboolean", false);
        playerConfig.showGpsInfo = (Boolean) PrefsStore.get("set_show_gps_info_tagboolean", true);
    }

    public void save(Config c) {
        PrefsStore.put("set_auto_down_bg_tagboolean", c.autoDownBg);
        PrefsStore.put("set_auto_down_wifi_tagboolean", c.autoDownWifi);
        PrefsStore.put("set_auto_wifi_ctrl_tagboolean", c.autoWifiCtrl);
        PrefsStore.put("set_player_dial_tagboolean", c.playerDial);
        PrefsStore.put("set_collect_data_tagboolean", c.collectData);
    }

    public void saveConfig(Config c) { save(c); }

    public boolean isCollectData() { return config.collectData; }

    public void setCollectData(boolean on) {
        config.collectData = on;
        // The whole config is saved, so the other four flags are written as they now stand in
        // memory.
        save(config);
    }

    public void notifyChange(int msgId, Object value) { notifyMessage(msgId, value); }

    public Locale getLanguage() {
        String tag = (String) PrefsStore.get("set_language_tagstring", "");
        // An empty stored tag means the system locale is used. For example, "fr-FR" gives French
        // (France).
        return tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /** Keeps the language and makes it the app's. */
    public void setLanguage(Locale locale) {
        PrefsStore.put("set_language_tagstring", locale == null ? "" : locale.toLanguageTag());
        // A null locale stores an empty tag and sets both AppConfig fields to the system default,
        // so getLanguage and AppConfig agree.
        AppConfig.locale = AppConfig.curLocale = locale == null ? Locale.getDefault() : locale;
    }
}
