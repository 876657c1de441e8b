package com.bririrex.app.sdk.sync;

import com.bririrex.app.sdk.prefs.PrefsStore;

/** The background sync switches and the keys of the UI process's broadcasts to it. */
public class SyncConfig {
    public static final String KEY_LIVE = "key_live";
    public static final String KEY_CONNECT_DEV = "key_connect_dev";
    public static final String KEY_DOWNLOAD = "key_download";
    /** Whether the background service should run (it restarts itself while true). */
    public static boolean bgRunning;
    /** Whether the user allows background auto-download. */
    public static boolean bgSyncEnabled = true;
    public static boolean enabled = true;

    public static void setBgRunning(boolean running) {
        bgRunning = running;
        try {
            PrefsStore.put("sync_bg_running_tagboolean", running);
        } catch (Exception ignored) {
            // the service's own process may have no module context yet
        }
    }
}
