/*
 * Writes AppConfig.curLocale into the configuration of the context's resources and, when it is a
 * separate object, the application's resources, so strings from both load in the chosen language.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.bririrex.app.sdk.AppConfig;

/** Puts the app's chosen language (AppConfig.curLocale) onto the resources. */
public class ResourceUpdater {

    public static void updateResources(Context context) {
        // Without a chosen locale nothing changes and the system language stays.
        if (context == null || AppConfig.curLocale == null) return;
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = AppConfig.curLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        Resources appRes = context.getApplicationContext().getResources();
        if (appRes != res) {
            Configuration appConfig = appRes.getConfiguration();
            appConfig.locale = AppConfig.curLocale;
            appRes.updateConfiguration(appConfig, appRes.getDisplayMetrics());
        }
    }
}
