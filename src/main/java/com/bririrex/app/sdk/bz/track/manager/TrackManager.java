package com.bririrex.app.sdk.bz.track.manager;

import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.message.MessageDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The GPS tracks of the live view: each track's span and its points by time, the GPS state,
 * and the shared track pieces. Messages 720897.. tell of new points and states.
 */
public class TrackManager extends MessageDispatcher {
    public static final int MSG_GPS_POINT = 721153;
    private static final TrackManager INSTANCE = new TrackManager();
    public final DeviceStatus gpsStatus = new DeviceStatus();
    private final List<PlaybackInfo> tracks = new ArrayList<PlaybackInfo>();
    private final TreeMap<Long, GpsPoint> points = new TreeMap<Long, GpsPoint>();
    private final List<Resfrag> frags = new ArrayList<Resfrag>();

    public static TrackManager getInstance() { return INSTANCE; }

    /**
     * Adds a point to the track that holds its time, or to the track before it when both come from
     * the same file (a new track otherwise).
     */
    public synchronized void addPoint(String fileName, GpsPoint p) {
        points.put(p.time, p);
        PlaybackInfo t = getTrack(p.time);
        if (t == null || p.time > t.startTime + t.duration && !fileName.equals(t.fileName)) {
            t = new PlaybackInfo();
            t.fileName = fileName;
            t.startTime = p.time;
            tracks.add(t);
        }
        t.duration = Math.max(t.duration, p.time - t.startTime);
        t.pointCount++;
        t.maxSpeed = Math.max(t.maxSpeed, p.speed * 1000.0);
        t.averageSpeed += (p.speed * 1000.0 - t.averageSpeed) / t.pointCount;
        gpsStatus.set(p.valid ? 2 : 0);
        notifyMessage(MSG_GPS_POINT, p);
    }

    /** The track that holds the time (ms), or the last one for a time past all of them. */
    public synchronized PlaybackInfo getTrack(long time) {
        PlaybackInfo last = null;
        for (PlaybackInfo t : tracks) {
            if (time >= t.startTime && time <= t.startTime + t.duration) return t;
            if (time > t.startTime) last = t;
        }
        return last != null && time == Long.MAX_VALUE ? last : last;
    }

    public synchronized List<PlaybackInfo> getTrackList() { return new ArrayList<PlaybackInfo>(tracks); }

    /** The point at or just before the time. */
    public synchronized GpsPoint getGpsPoint(long time) {
        Map.Entry<Long, GpsPoint> e = points.floorEntry(time);
        return e == null ? null : e.getValue();
    }

    public synchronized List<Resfrag> queryAllFrags() { return new ArrayList<Resfrag>(frags); }

    public synchronized void addFrag(Resfrag f) { frags.add(f); }

    public synchronized void deleteFrag(Resfrag f) { frags.remove(f); }
}
