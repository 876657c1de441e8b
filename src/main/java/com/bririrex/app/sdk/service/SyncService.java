package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.sync.bs.BgCheckDownMgr;

/** The background sync, as the UI holds it while it uses the camera. */
public class SyncService {
    private volatile boolean paused;

    public void pause() {
        paused = true;
        BgCheckDownMgr.stopCheck();
    }

    public void resume() { paused = false; }

    public boolean isPaused() { return paused; }
}
