/*
 * Holds the build's static configuration: one fixed build type mirrored into five public fields,
 * debug flags, locale, length unit and the feature switches derived from them. init must run first
 * with a Context. It gives PrefsStore the application context, takes debug from the app's
 * debuggable flag, then calls updateConfig. updateConfig re-reads the stored preferences and
 * recomputes the locale-based flags. Most predicates below compute their answer on each call from
 * deviceType, locale, unitIndex or PrefsStore, so they follow the latest updateConfig or
 * setUnitIndex without any caching of their own.
 */
package com.bririrex.app.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.VLog;

import java.util.Locale;

/**
 * The build's configuration: which product build this is (DeviceType), locale, units, debug
 * switches. The build type is one value; callers read it as deviceType, appType, productType,
 * customType or hostAppType, all set together by init.
 */
public class AppConfig {
    public enum DeviceType {
        DDPai, Custom_jac_app, Custom_ami_app, Custom_tuhu_app, Custom_suning_app, Custom_cre_app,
        Custom_sdk_app, Custom_roadeyes, Custom_NE, Custom_DOD, Custom_volvo, Custom_kupai, Custom_eroad, Custom_philips,
        Youmera, Autoculus
    }

    /** The custom builds, as named by some callers. */
    public static final class CustomType {
        public static final DeviceType Custom_jac_app = DeviceType.Custom_jac_app;
        public static final DeviceType Custom_suning_app = DeviceType.Custom_suning_app;
        public static final DeviceType Custom_ami_app = DeviceType.Custom_ami_app;
        public static final DeviceType Custom_cre_app = DeviceType.Custom_cre_app;
    }

    /** This module's build: its resources are the com.cam.cre_app package. */
    public static final DeviceType BUILD_TYPE = DeviceType.Custom_cre_app;
    /**
     * These five fields are public and writable, but updateConfig resets all of them to
     * BUILD_TYPE, so a value a caller assigns lasts only until the next updateConfig.
     */
    public static DeviceType deviceType = BUILD_TYPE;
    public static DeviceType appType = BUILD_TYPE;
    public static DeviceType productType = BUILD_TYPE;
    public static DeviceType customType = BUILD_TYPE;
    public static DeviceType hostAppType = BUILD_TYPE;

    /** The package this build is made for. */
    public static String appPackageName = "com.cam.cre_app";
    public static String defaultPassword = "12345678";
    public static Locale locale = Locale.getDefault();
    public static Locale curLocale = Locale.getDefault();
    public static boolean debug;
    public static boolean isDebug;
    public static boolean debugMode;
    public static boolean uiAbilityTest;
    public static boolean isOversea;
    public static boolean isThirdPartyWifi;
    public static boolean disableForceBindPhone = true;
    public static boolean skipPhoneBind = true;
    public static boolean guideShown;
    public static boolean hideServerHotline;
    public static boolean hwDecodeWarning;
    public static boolean showVerDesc;
    public static boolean showSnapshotInFrame;
    public static boolean supportMap;
    public static boolean cachedDuration;
    /**
     * Loaded by updateConfig from "length_unit_tagint" with a default of 0, and written back by
     * setUnitIndex.
     */
    private static int unitIndex;
    private static boolean inited;

    public static void init(Context context) {
        // Second and later calls return at once, even with another context; to re-read the
        // settings, call updateConfig instead.
        if (inited) return;
        // The store gets the application-wide context rather than the calling component, and falls
        // back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PrefsStore.setContext(app);
        // A bitmask test: any flags value with the FLAG_DEBUGGABLE bit set gives true, whatever
        // the other bits hold.
        debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        isDebug = debug;
        inited = true;
        updateConfig();
    }

    /** Re-reads the settings the user can change: debug mode, unit, locale. */
    public static void updateConfig() {
        deviceType = appType = productType = customType = hostAppType = BUILD_TYPE;
        // With no saved value, debugMode follows debug; the result is cast to Boolean, so the key
        // must hold a boolean.
        debugMode = (Boolean) PrefsStore.get("app_debug_mode_tagboolean", debug);
        unitIndex = (Integer) PrefsStore.get("length_unit_tagint", 0);
        locale = Locale.getDefault();
        curLocale = locale;
        // True for every language but "zh", English included; for example en_US gives isOversea
        // true.
        isOversea = !isChinese();
        VLog.updateLevel(debugMode);
    }

    /**
     * updateConfig keeps deviceType at BUILD_TYPE, so in this build only Custom_cre_app matches
     * unless a caller has assigned deviceType.
     */
    public static boolean equals(DeviceType type) { return deviceType == type; }

    public static boolean isChinese() { return "zh".equals(locale.getLanguage()); }
    public static boolean isEnglish() { return "en".equals(locale.getLanguage()); }
    /** 0 Chinese, 1 English, 2 other. */
    public static int getLanguageType() { return isChinese() ? 0 : isEnglish() ? 1 : 2; }

    /** 0 metric, 1 imperial. */
    public static int getUnitIndex() { return unitIndex; }
    public static void setUnitIndex(int index) {
        unitIndex = index;
        PrefsStore.put("length_unit_tagint", index);
    }
    /**
     * Only index 1 counts as imperial; 0 and any other value, such as 2, read as metric.
     */
    public static boolean isImperialUnit() { return unitIndex == 1; }
    public static boolean isImperialUnitSupported() { return true; }
    public static boolean isUnitSettingSupported() { return isImperialUnitSupported(); }

    /** 0 default dial, 1 English dial. */
    public static int getDialType() { return isChinese() ? 0 : 1; }
    public static boolean isDefaultDial() { return getDialType() == 0; }
    public static boolean isEnglishDial() { return getDialType() == 1; }

    /** The module reaches its camera over the camera's own Wi-Fi AP. */
    public static boolean isApMode() { return !isStaMode(); }
    /**
     * The stored connect mode defaults to 0, which means AP; any nonzero value means STA. The
     * value is read from PrefsStore on every call.
     */
    public static boolean isStaMode() { return (Integer) PrefsStore.get("connect_mode_tagint", 0) != 0; }
    public static boolean isRemote() { return false; }
    public static boolean isOffline() { return false; }

    /**
     * With deviceType at Custom_cre_app, isCarApp and the three checks built on it return false,
     * and isCustomVersion returns true.
     */
    public static boolean isCarApp() { return deviceType == DeviceType.Custom_jac_app; }
    public static boolean isCarMode() { return isCarApp(); }
    public static boolean isCarVersion() { return isCarApp(); }
    public static boolean isCustomVersion() { return deviceType != DeviceType.DDPai; }
    public static boolean isOemBuild() { return isCustomVersion(); }
    public static boolean isLiteVersion() { return false; }
    public static boolean isVBoxPlay() { return false; }
    public static boolean isForceLandscape() { return isCarApp(); }
    /**
     * supportMap starts false, so the map stays hidden until something sets it.
     */
    public static boolean isMapHidden() { return !supportMap; }
    public static boolean hideCameraVersion() { return false; }
    public static boolean isCollectDataSupported() { return deviceType == DeviceType.DDPai; }
    public static boolean isFeedbackEnabled() { return true; }
    public static boolean isReleaseNetOnStop() { return true; }
    public static boolean isSupportActive() { return deviceType == DeviceType.DDPai; }
    public static boolean isSupportRtspTcp() { return true; }
    public static boolean useSegmentKeyLabel() { return false; }
    public static boolean useTimeKeyLabels() { return true; }
}
