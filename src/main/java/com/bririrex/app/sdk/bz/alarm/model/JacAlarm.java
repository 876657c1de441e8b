/*
 * A serializable record of one alarm a car camera pushed, with its event type, status, device and
 * server times, and thumbnail, HD and video URLs. Identity is the id alone: equals and hashCode
 * ignore every other field. The natural order sorts by time with the newest first, so times 200
 * and 100 sort as 200 then 100. getType, getImageUrl and getHdPicRemoteUrl return the same values
 * as getEventType, getThumbnailUrl and getHdUrl.
 */
package com.bririrex.app.sdk.bz.alarm.model;

import java.io.Serializable;

/** An alarm a car's camera pushed: its event, times and the pictures and video it left. */
public class JacAlarm implements Serializable, Comparable<JacAlarm> {
    /**
     * The only field equals and hashCode use.
     */
    private long id;
    private int eventType;
    private int status;
    /**
     * The only field compareTo uses.
     */
    private long time;
    private long serverTime;
    private String thumbnailUrl;
    private String hdUrl;
    private String videoUrl;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getEventType() { return eventType; }
    public void setEventType(int t) { eventType = t; }
    public int getType() { return eventType; }
    public int getStatus() { return status; }
    public void setStatus(int s) { status = s; }
    public long getTime() { return time; }
    public void setTime(long t) { time = t; }
    public long getServerTime() { return serverTime; }
    public void setServerTime(long t) { serverTime = t; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String u) { thumbnailUrl = u; }
    public String getImageUrl() { return thumbnailUrl; }
    public String getHdUrl() { return hdUrl; }
    public void setHdUrl(String u) { hdUrl = u; }
    public String getHdPicRemoteUrl() { return hdUrl; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String u) { videoUrl = u; }

    /** Newest first. */
    @Override
    public int compareTo(JacAlarm o) { return Long.compare(o.time, time); }

    /**
     * Two alarms with the same id are equal even when their times or URLs differ.
     */
    @Override
    public boolean equals(Object o) { return o instanceof JacAlarm && ((JacAlarm) o).id == id; }

    /**
     * Folds the long's high half into its low half, so equal ids always hash equal; for example,
     * id (1<<32)+5 hashes to 1^5 = 4.
     */
    @Override
    public int hashCode() { return (int) (id ^ (id >>> 32)); }
}
