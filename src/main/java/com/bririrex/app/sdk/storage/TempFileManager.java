/*
 * Makes unique temporary file paths under a per-type folder of the module's temp directory, and
 * keeps one process-wide list of files deleted by deleteAutoFiles or by a shutdown hook when the
 * JVM exits.
 */
package com.bririrex.app.sdk.storage;

import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Temporary files of the module, under its temp folder; auto-delete ones go at exit. */
public class TempFileManager {
    public enum TempFileType { thumb_temp_video, crop_temp, download_temp }

    /**
     * Shared by every TempFile and the shutdown hook, so each access locks on it.
     */
    private static final List<File> autoDelete = new ArrayList<File>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() { deleteAutoFiles(); }
        }));
    }

    public static class TempFile {
        public final String path;

        TempFile(String path) { this.path = path; }

        public void setAutoDelete(boolean on) {
            synchronized (autoDelete) {
                if (on) autoDelete.add(new File(path));
                else autoDelete.remove(new File(path));
            }
        }
    }

    public static TempFile createTempFile(TempFileType type, String suffix) {
        String dir = PathUtils.ROOT_PATH + "temp/" + type.name() + "/";
        FileUtils.createIfNoExists(dir);
        // Only the folder is created here, not the file; the name is the nanosecond clock plus the
        // suffix.
        return new TempFile(dir + System.nanoTime() + (suffix == null ? "" : suffix));
    }

    public static void deleteAutoFiles() {
        synchronized (autoDelete) {
            for (File f : autoDelete) f.delete();
            autoDelete.clear();
        }
    }
}
