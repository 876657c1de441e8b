package com.bririrex.app.sdk.bz.download.downloadtask;

import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * A picture or video of the album: on the camera (url), on the phone (localPath), or both, with
 * its thumbnail and cover, its place in the album (group date, header) and its state.
 * Sorted by time.
 */
public class MediaFile implements Comparable<MediaFile> {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_EVENT = 2;

    public int id;
    /** The album (camera) the file belongs to, and its folder. */
    public long albumId;
    public long folderId;
    /** 0 new, 1 seen. */
    public int state;
    /** Event level: 0 none, above 0 an event clip. */
    public int warnLevel;
    public String name;
    public String url;
    public String localPath;
    public String thumbPath;
    public String coverPath;
    /** The cached preview path (a short clip or its picture). */
    public String cachedDuration;
    /** The album's kind of file: 0 a plain one; the events' kinds (snapshots, urgent clips) otherwise. */
    public int fileType;
    public long createTime;
    public long timestamp;
    /** Milliseconds. */
    public long duration;
    public String groupDate;
    public long headerId;
    public boolean downloaded;
    public boolean isDownloaded;
    public boolean isDownFinish;
    public boolean downloading;
    public boolean isDownloading;
    public boolean favorite;
    public boolean isFavorite;
    public boolean isAssociateFile;
    public boolean hasThumb;

    /** A file of the rear lens carries an "_R" (or "-R") before its extension. */
    public static boolean isSlaveFile(String name) {
        String n = FileUtils.getFileNameNoEx(FileUtils.getFileName(name));
        if (n == null) return false;
        n = n.toUpperCase(Locale.US);
        return n.endsWith("_R") || n.endsWith("-R");
    }

    /** By its name (fileType is the album's kind of file, an event's kind for a picture too). */
    public boolean isVideo() {
        return VideoFrameUtils.isVideoFile(localPath != null ? localPath : name);
    }

    public boolean exists() { return localPath != null && new File(localPath).exists(); }

    /** The thumbnail beside the local file. */
    public String buildThumbPath() {
        if (StringUtils.isEmpty(localPath)) return null;
        return FileUtils.getFileUrlNoName(localPath) + "/thumb/" + FileUtils.getFileNameNoEx(FileUtils.getFileName(localPath)) + "_thumb.JPG";
    }

    public String buildCoverPath() {
        if (coverPath == null) coverPath = buildThumbPath();
        return coverPath;
    }

    public boolean isThumbReady() {
        if (thumbPath == null) thumbPath = buildThumbPath();
        hasThumb = thumbPath != null && new File(thumbPath).exists();
        return hasThumb;
    }

    public void loadThumb() { isThumbReady(); }

    /** Makes the thumbnail from the local file (a video's first frame, or the picture scaled). */
    public boolean makeThumb() {
        if (isThumbReady() || !exists()) return hasThumb;
        new File(thumbPath).getParentFile().mkdirs();
        boolean ok = isVideo() ? VideoFrameUtils.extractFrame(localPath, thumbPath, 160, 90, 0) == 0
                : ImgUtils.compressImageToMaxEdge(localPath, thumbPath, 160, 160 * 90);
        hasThumb = ok;
        return ok;
    }

    public boolean createThumb() { return makeThumb(); }

    public String getDurationText() {
        long s = Math.max(0, duration) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    public int compareTo(MediaFile o) {
        return Long.compare(timestamp != 0 ? timestamp : createTime, o.timestamp != 0 ? o.timestamp : o.createTime);
    }

    /** The same file: same name, or same local path. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaFile)) return false;
        MediaFile m = (MediaFile) o;
        if (name != null && name.equals(m.name)) return true;
        return localPath != null && localPath.equals(m.localPath);
    }

    @Override
    public int hashCode() { return 0; } // equal by name or by local path, so one hash for all
}
