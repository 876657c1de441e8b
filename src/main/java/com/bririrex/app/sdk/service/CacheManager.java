/*
 * Measures and deletes two cache folders: the video cache folder and the temp folder under the
 * root path.
 */
package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

/** The module's caches (videos, frames, temp files): their size and clearing them. */
public class CacheManager {
    private static final String[] DIRS = {PathUtils.VIDEO_CACHE_DIR, PathUtils.ROOT_PATH + "temp/"};

    /** Bytes. */
    public long getSize() {
        long n = 0;
        for (String d : DIRS) n += size(new File(d));
        return n;
    }

    public void clear() {
        for (String d : DIRS) FileUtils.DeleteFolder(d, null);
    }

    private static long size(File f) {
        // Adds up file lengths recursively through the folders. A path that does not exist counts
        // as 0, because listFiles returns null for it.
        if (f.isFile()) return f.length();
        long n = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) n += size(c);
        return n;
    }
}
