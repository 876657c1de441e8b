package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.prefs.PrefsStore;

/** The phone's copies of camera files: their thumbnail attempts, and the resource messages (198657: thumbnails done). */
public class ResManager extends MessageDispatcher {
    public final FileDao fileDao = new FileDao();

    /** Per-file facts kept in the module's preferences. */
    public static class FileDao {
        public void updateThumbTryCount(String path, int count) {
            PrefsStore.put("thumb_try_" + Integer.toHexString(String.valueOf(path).hashCode()) + "_tagint", count);
        }

        public int getThumbTryCount(String path) {
            return (Integer) PrefsStore.get("thumb_try_" + Integer.toHexString(String.valueOf(path).hashCode()) + "_tagint", 0);
        }
    }
}
