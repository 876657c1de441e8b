package com.bririrex.app.sdk.bz.download.downloadtask;

import android.net.Uri;

import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * A video file of the module (a MediaFile of the video table): a camera recording (remote name and camera) or a local file (a
 * download, a crop, an edit), with its local path, thumbnail and state.
 */
public class CropFileInfo extends MediaFile {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;

    public String filePath;
    public String coverUrl;
    public boolean watermark;
    public String videoInfo;
    public transient CameraDevice device;
    public long fileSize;
    public long startTime;
    public long endTime;
    public int status;
    public int thumbTryCount;
    public boolean autoStart;
    public boolean isCrop;
    public boolean isEdited;
    public boolean temporary;
    /** The length of the crop asked for (ms). */
    public long cropRequested;

    /**
     * A local file. fileType is the album's kind of file, which the album's pages ask for (0 a plain recording; the
     * events' kinds otherwise): a new one is plain.
     */
    public CropFileInfo() {
    }

    public CropFileInfo(String path) {
        filePath = localPath = path;
        name = FileUtils.getFileName(path);
        File f = path == null ? null : new File(path);
        if (f != null && f.isFile()) {
            fileSize = f.length();
            downloaded = isDownFinish = true;
        }
        thumbPath = buildThumbPath(path);
    }

    public CropFileInfo(File file) {
        this(file.getAbsolutePath());
    }

    /** A file by its name in a folder ending with '/'. */
    public CropFileInfo(String name, String dir) {
        this(dir + name);
    }

    /** A camera's file by its name. */
    public CropFileInfo(String name, CameraDevice device) {
        this.name = name;
        this.device = device;
        // its copy on the phone, in the camera's folder, where a crop is saved;
        // localPath too, which the album opens and matches downloads by
        filePath = localPath = device == null ? name : PathUtils.getDownloadDir(device, 1) + name;
        url = device == null ? name : device.getRemotePath(name);
        coverUrl = device == null ? null : device.getRemotePath(FileUtils.getFileNameNoEx(name) + "_T.jpg");
        createTime = DdsPortUtils.parseTime(DdsPortUtils.getTimeString(name)); // its recording time, from its name
    }

    /** The thumbnail next to a video: <name without extension>_thumb.JPG. */
    public String buildThumbPath(String path) {
        if (StringUtils.isEmpty(path)) return null;
        String dir = FileUtils.getFileUrlNoName(path);
        return (dir.isEmpty() ? "" : dir + "/") + FileUtils.getFileNameNoEx(FileUtils.getFileName(path)) + "_thumb.JPG";
    }

    /** The thumbnail path of the local file (its folder made when create). */
    public String buildThumbPath(boolean create) {
        thumbPath = buildThumbPath(localPath != null ? localPath : filePath);
        return getThumbPath(create);
    }

    public String getThumbPath(boolean create) {
        if (thumbPath == null) thumbPath = buildThumbPath(localPath != null ? localPath : filePath);
        if (create && thumbPath != null) new File(thumbPath).getParentFile().mkdirs();
        return thumbPath;
    }

    /** The thumbnail file when it exists. */
    public String getThumb() {
        String t = getThumbPath(false);
        return t != null && new File(t).exists() ? t : null;
    }

    /** Forgets the thumbnail, so that it is made again. */
    public void updateThumb() {
        String t = getThumbPath(false);
        if (t != null) new File(t).delete();
        thumbTryCount = 0;
    }

    /** Every entry of the video table is a video, whatever its kind. */
    @Override
    public boolean isVideo() { return true; }

    /** mm:ss, or h:mm:ss from an hour. */
    @Override
    public String getDurationText() {
        long s = Math.max(0, duration) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static String toFileUri(String path) {
        if (path == null) return null;
        return path.startsWith("file://") || path.contains("://") ? path : Uri.fromFile(new File(path)).toString();
    }

    public static String getFileUri(String path) { return toFileUri(path); }
    public static String toFileUrl(String path) { return toFileUri(path); }
    public static String toUriString(String path) { return toFileUri(path); }

    /** The path a player opens: URLs as they are, local files as paths. */
    public static String getPlayPath(String path) {
        if (path == null) return null;
        return path.startsWith("file://") ? Uri.parse(path).getPath() : path;
    }

    public static String toPlayPath(String path) { return getPlayPath(path); }

    /** The small (sub) stream of a recording carries an "_S" before its extension. */
    public static boolean isSmallStream(String path) {
        String n = FileUtils.getFileNameNoEx(FileUtils.getFileName(path));
        return n != null && n.toUpperCase(Locale.US).endsWith("_S");
    }
}
