package com.bririrex.app.sdk.bz.playback.model;

import java.io.File;

/** A recording in a camera's playback list: its name (also fileName, filePath), size, span and rate; ordered oldest first. */
public class PlaybackFile implements Comparable<PlaybackFile> {
    public String name;
    public String fileName;
    public String filePath;
    public long fileSize;
    /** Seconds since the epoch. */
    public long startTime;
    public long endTime;
    /** Playback speed of the recording (2 for a time-lapse at double speed). */
    public float rate = 1f;
    public String localPath;

    public PlaybackFile() {
    }

    public PlaybackFile(String name, long size, long startTime, long endTime) {
        this.name = fileName = filePath = name;
        this.fileSize = size;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** By start, then name: the list walks them from the end, newest first. */
    @Override
    public int compareTo(PlaybackFile o) {
        int c = Long.compare(startTime, o.startTime);
        return c != 0 ? c : String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    /** Downloaded to the phone. */
    public boolean exists() { return localPath != null && new File(localPath).exists(); }
}
