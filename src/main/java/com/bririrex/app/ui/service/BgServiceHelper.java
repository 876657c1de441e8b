package com.bririrex.app.ui.service;

import com.bririrex.app.sdk.sync.SyncConfig;

/** Readies the background sync service before a screen starts it. */
public class BgServiceHelper {
    /** The service runs from here on; BootReceiver restarts it while this holds. */
    public static void prepare() {
        SyncConfig.setBgRunning(true);
    }
}
