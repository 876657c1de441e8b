package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.prefs.PrefsStore;

/** Whether the home screen shows its first-use guide. */
public class HomeService {
    public void setNeedGuide(boolean need) { PrefsStore.put("home_need_guide_tagboolean", need); }

    public boolean isNeedGuide() { return (Boolean) PrefsStore.get("home_need_guide_tagboolean", true); }
}
