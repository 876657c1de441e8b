package com.bririrex.app.sdk.bz.storage.util;

import android.os.Environment;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

/**
 * The module's folders on the phone's storage. Each ends with '/', so callers append file names.
 * A camera's files go under its own folder, split by kind (0: videos, 1: events/downloads,
 * 2: pictures).
 */
public class PathUtils {
    public static final String ROOT_PATH = root();
    public static final String THUMB_ROOT = ROOT_PATH + "thumb/";
    public static final String COVER_DIR = ROOT_PATH + "cover/";
    public static final String VIDEO_CACHE_DIR = ROOT_PATH + "videocache/";
    public static final String VIDEO_CACHE_PATH = VIDEO_CACHE_DIR;
    public static final String CACHE_DIR = VIDEO_CACHE_DIR;
    public static final String FILTER_TEMP_DIR = ROOT_PATH + "filter_temp/";
    public static final String MUSIC_DIR = ROOT_PATH + "music/";
    public static final String WATERMARK_DIR = ROOT_PATH + "watermark/";
    /** The car owner's document photos. */
    public static final String OWNER_DIR = ROOT_PATH + "owner/";
    /** Sample media shipped for previews. */
    public static final String MEDIA_DIR = ROOT_PATH + "media/";
    private static final String[] KINDS = {"video/", "event/", "photo/"};

    private static String root() {
        File ext = null;
        try {
            ext = Environment.getExternalStorageDirectory();
        } catch (RuntimeException ignored) {
        }
        String base = ext != null ? ext.getAbsolutePath() : System.getProperty("java.io.tmpdir");
        return base + "/cre_app/";
    }

    private static String dir(String path) {
        FileUtils.createIfNoExists(path);
        return path;
    }

    /** The folder of a camera's files of a kind. */
    public static String getDeviceFileDir(CameraDevice device, int kind) {
        String key = device == null ? "unknown" : FileUtils.forceTrimFileName(String.valueOf(device.getDeviceKey()));
        return dir(ROOT_PATH + "device/" + key + "/" + KINDS[Math.max(0, Math.min(kind, KINDS.length - 1))]);
    }

    public static String getDeviceFilePath(CameraDevice device, int kind) { return getDeviceFileDir(device, kind); }
    public static String getDownloadDir(CameraDevice device, int kind) { return getDeviceFileDir(device, kind); }
    public static String getLocalDir(CameraDevice device, int kind) { return getDeviceFileDir(device, kind); }
    public static String getDirPath(CameraDevice device, int kind) { return getDeviceFileDir(device, kind); }

    /** The thumbnail folder of a local file: a thumb/ folder beside it. */
    public static String getThumbDir(String localPath) {
        String parent = FileUtils.getFileUrlNoName(localPath);
        return dir((parent.isEmpty() ? THUMB_ROOT : parent + "/thumb/"));
    }
}
