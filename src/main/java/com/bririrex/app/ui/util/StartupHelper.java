package com.bririrex.app.ui.util;

import android.app.Activity;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.prefs.PrefsStore;

/** Records the version that started, read back as the last version on the next start. */
public class StartupHelper {
    public static void init(Activity activity) {
        String version = SdkManager.getInstance().appVersion;
        if (version != null) {
            PrefsStore.put("app_last_version_tagstring", version);
        }
    }
}
