/*
 * Reports whether the phone's external storage is mounted, through one shared Storage object.
 */
package com.bririrex.app.sdk.service;

import android.os.Environment;

/** The phone's storage the module writes to. */
public class StorageManager {
    public final Storage storage = new Storage();

    public static class Storage {
        public boolean isAvailable() {
            try {
                // A runtime failure while reading the state counts as unavailable instead of being
                // thrown.
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            } catch (RuntimeException e) {
                return false;
            }
        }
    }
}
