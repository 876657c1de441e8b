package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.prefs.PrefsStore;

/** Remembers the picture quality the user last switched the camera to. */
public class QualityRecorder {
    public void onQualitySwitched(int quality) {
        PrefsStore.put("last_quality_tagint", quality);
        PrefsStore.put("last_quality_time_taglong", System.currentTimeMillis());
    }
}
