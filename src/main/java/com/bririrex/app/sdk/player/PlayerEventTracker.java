package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.SdkManager;

/** Times how long a video is watched (paused time left out) and counts it as preview use. */
public class PlayerEventTracker {
    private static final PlayerEventTracker INSTANCE = new PlayerEventTracker();
    private long started;
    private long watched;
    private Object videoId;

    public static PlayerEventTracker getInstance() { return INSTANCE; }

    public synchronized void startTiming(Object id, boolean reset) {
        if (reset || !id.equals(videoId)) watched = 0;
        videoId = id;
        started = System.currentTimeMillis();
    }

    public synchronized void pauseTiming() {
        if (started > 0) watched += System.currentTimeMillis() - started;
        started = 0;
    }

    /** Ends the timing and records the seconds watched. */
    public synchronized long stopTiming() {
        pauseTiming();
        long seconds = watched / 1000;
        SdkManager.getInstance().statisticMgr.onEvent("play:" + videoId + ":" + seconds);
        watched = 0;
        return seconds;
    }
}
