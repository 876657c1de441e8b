package com.bririrex.app.sdk.bz.playback.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A recorded span on a time line: its times (ms; start/startTime, end/endTime), its length in
 * seconds, where it sits on the bar (startPos..endPos, startProgress..endProgress) and the ms
 * per pixel, and the times inside it where recordings split.
 */
public class DateRange {
    public long start;
    public long end;
    public long startTime;
    public long endTime;
    /** Seconds. */
    public long duration;
    public int startPos;
    public int endPos;
    public int startProgress;
    public int endProgress;
    public float timeScale = 1f;
    public List<Long> splitTimes = new ArrayList<Long>();

    public DateRange() {
    }

    public DateRange(long start, long end) {
        this.start = startTime = start;
        this.end = endTime = end;
        duration = Math.max(0, (end - start) / 1000);
    }

    public boolean contains(long time) { return time >= start && time <= end; }
}
