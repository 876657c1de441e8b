package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.prefs.PrefsStore;

/** How long a recorded track runs before it is split (minutes). */
public class TrackSplit {
    public void setSplitDuration(int minutes) { PrefsStore.put("track_split_duration_tagint", minutes); }

    public int getSplitDuration() { return (Integer) PrefsStore.get("track_split_duration_tagint", 10); }
}
