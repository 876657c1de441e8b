package com.bririrex.app.sdk.utils.video.mc;

import android.net.Uri;

/** A piece of a video to resample: its file, an optional audio track to use, and the span (ms). */
public class SamplerClip {
    public Uri uri;
    public Uri audioUri;
    private long startTime = -1;
    private long endTime = -1;
    private int videoDuration;

    public SamplerClip(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() { return uri; }
    public Uri getAudioUri() { return audioUri; }
    public void setAudioUri(Uri audio) { audioUri = audio; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long ms) { startTime = ms; }
    /** -1: to the end (start: -1 from the beginning). */
    public long getEndTime() { return endTime; }
    public void setEndTime(long ms) { endTime = ms; }
    /** The clip's length in ms. */
    public int getVideoDuration() { return videoDuration; }
    public void setVideoDuration(int ms) { videoDuration = ms; }
}
