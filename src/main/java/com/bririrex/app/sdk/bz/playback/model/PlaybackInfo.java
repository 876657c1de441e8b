package com.bririrex.app.sdk.bz.playback.model;

/** The track of a recording: its file, span (start ms, duration ms), points and speeds (m/h... m per hour). */
public class PlaybackInfo {
    public String fileName;
    public long startTime;
    public long duration;
    public int pointCount;
    /** m/h, as the dials divide by 1000 for km/h. */
    public double averageSpeed;
    public double maxSpeed;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackInfo)) return false;
        PlaybackInfo p = (PlaybackInfo) o;
        return startTime == p.startTime && (fileName == null ? p.fileName == null : fileName.equals(p.fileName));
    }

    @Override
    public int hashCode() { return (int) startTime ^ (fileName == null ? 0 : fileName.hashCode()); }

    @Override
    public String toString() {
        return "PlaybackInfo{" + fileName + ", start=" + startTime + ", duration=" + duration + ", points=" + pointCount + "}";
    }
}
