package com.bririrex.app.ui.video;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The local videos the network player has played, one id each, so play time is counted per video.
 */
public class ActivityTracker {

    public static class VideoInfo {
        public final long id;
        public final String path;
        public final long size;

        VideoInfo(long id, String path, long size) {
            this.id = id;
            this.path = path;
            this.size = size;
        }
    }

    private static ActivityTracker instance;
    private final Map<String, VideoInfo> videos = new HashMap<>();
    private long nextId = 1;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) instance = new ActivityTracker();
        return instance;
    }

    /** The local file's info, or null when the path names no file. */
    public synchronized VideoInfo getVideoInfo(String path) {
        if (path == null) return null;
        String p = path.replace("file://", "");
        File f = new File(p);
        if (!f.isFile()) return null;
        VideoInfo info = videos.get(p);
        if (info == null) {
            info = new VideoInfo(nextId++, p, f.length());
            videos.put(p, info);
        }
        return info;
    }
}
