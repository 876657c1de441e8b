package com.bririrex.app.ui.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.bean.OperateBean;
import com.bririrex.app.ui.widget.VVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the video views of the share screens: one player per screen's view, the play range, and
 * pause and resume with the screen. The screen's listeners hear each change; a play ends at its
 * range end (paused there) or at the source's end, and the screen hears onPlayCompleted.
 */
public class ActivityTracker {
    /** Asks the current view to show its controls again. */
    public static final int MSG_SHOW_OSD = 4068;
    private static final int PLAYER_TYPE_LOCAL = 4;
    /** Checks the playing view against its range end, every FOLLOW_MS. */
    private static final int MSG_FOLLOW = 4069, FOLLOW_MS = 100;

    private static ActivityTracker instance;

    private static class Entry {
        Activity activity;
        VVideoView view;
        OperateBean bean;
        ActivityListener listener;
        PlayStateListener stateListener;
        boolean wasPlaying;
        /** The player was seen playing since the last play(). */
        boolean started;
        String loadedSource;
    }

    private final Map<Activity, Entry> entries = new HashMap<>();
    private Entry current;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_OSD && current != null && current.view != null) current.view.showOsd();
            if (msg.what == MSG_FOLLOW) follow((Entry) msg.obj);
        }
    };

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) instance = new ActivityTracker();
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    private Entry entry(Activity a) {
        Entry e = entries.get(a);
        if (e == null) {
            e = new Entry();
            e.activity = a;
            entries.put(a, e);
        }
        return e;
    }

    private Entry entryOf(VVideoView view) {
        for (Entry e : entries.values()) {
            if (e.view == view) return e;
        }
        return null;
    }

    /** The screen's video view gets a player of its own. */
    public void bindVideoView(Activity activity, VVideoView view) {
        Entry e = entry(activity);
        if (e.view == view && e.bean != null) {
            current = e;
            return;
        }
        e.view = view;
        if (e.bean != null && e.bean.playerHelper.getPlayer() != null) {
            e.bean.playerHelper.getPlayer().stop();
            e.bean.playerHelper.getPlayer().release();
        }
        e.loadedSource = null;
        e.bean = new OperateBean(activity);
        e.bean.playerHelper = new OperateBean.PlayerHelper(
                PlayerFactory.create(view.surfaceView, activity, PLAYER_TYPE_LOCAL, false));
        view.setOperateBean(e.bean);
        current = e;
    }

    public void registerVideoView(Activity activity, VVideoView view) {
        bindVideoView(activity, view);
    }

    public void addVideoListener(Activity activity, ActivityListener l) {
        entry(activity).listener = l;
    }

    public void setPlayStateListener(Activity activity, PlayStateListener l) {
        entry(activity).stateListener = l;
    }

    /** Sets the view's source (file URL), its cover and size; autoPlay starts it. */
    public void setVideoSource(VVideoView view, String url, int resolution, boolean autoPlay, long duration,
                               String coverPath, Object sportData, int width, int height) {
        Entry e = entryOf(view);
        if (e == null) return;
        e.bean.videoSource = url;
        e.bean.resolution = resolution;
        e.bean.duration = duration;
        e.bean.coverPath = coverPath;
        e.bean.sportParams = sportData;
        view.setSurfaceParams(width, height);
        if (coverPath != null && view.coverImage != null) view.coverImage.setImageUrl(coverPath);
        if (autoPlay) play(view, url, e.bean.rangeStart, e.bean.rangeEnd);
    }

    public void loadVideo(VVideoView view, String url, int resolution, boolean autoPlay, long duration,
                          String coverPath, Object sportData, int width, int height) {
        setVideoSource(view, url, resolution, autoPlay, duration, coverPath, sportData, width, height);
    }

    public void initVideo(VVideoView view, String url, int resolution, boolean autoPlay, long duration,
                          String coverPath, Object sportData, int width, int height) {
        setVideoSource(view, url, resolution, autoPlay, duration, coverPath, sportData, width, height);
    }

    /** The part of the source to play, start..end ms (end -1: to the end). */
    public void setPlayRange(VVideoView view, String path, long start, long end) {
        Entry e = entryOf(view);
        if (e == null) return;
        e.bean.rangeStart = start;
        e.bean.rangeEnd = end;
    }

    private static String asUrl(String path) {
        return path == null || path.contains("://") ? path : "file://" + path;
    }

    public void play(VVideoView view, String path, long start, long end) {
        Entry e = entryOf(view);
        if (e == null || e.bean.playerHelper.getPlayer() == null) return;
        current = e;
        VideoPlayer p = e.bean.playerHelper.getPlayer();
        String url = asUrl(path != null ? path : e.bean.videoSource);
        boolean wasPlaying = p.isPlaying();
        if (url != null && !url.equals(e.loadedSource)) {
            p.setDataSource(url, 2);
            e.loadedSource = url;
        }
        e.bean.rangeStart = start;
        e.bean.rangeEnd = end;
        if (start > 0) p.seekTo((int) start);
        p.play();
        e.started = false;
        handler.removeMessages(MSG_FOLLOW);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FOLLOW, e), FOLLOW_MS);
        if (e.stateListener != null) e.stateListener.onPlayStarted(e.activity, view, url, wasPlaying);
        if (e.listener != null) e.listener.onVideoResumed(e.activity, view, url, false);
    }

    /**
     * While the entry plays short of its range end (rangeEnd 0 or less: none), or is paused by the view's
     * own pause control (which pauses and resumes the player itself), looks again later, as long as its
     * screen lives; at the range end it pauses there, and at the range end or the source's end the
     * screen hears of it, once.
     */
    private void follow(Entry e) {
        VideoPlayer p = e.bean.playerHelper.getPlayer();
        boolean playing = p.isPlaying();
        e.started |= playing;
        boolean ended = playing ? e.bean.rangeEnd > 0 && p.getCurrentPosition() >= e.bean.rangeEnd
                : e.started && p.getStatus() == VideoPlayer.PlayerStatus.PLAYER_END;
        if (!ended) {
            // on while it plays or is paused, or while its source prepares
            VideoPlayer.PlayerStatus s = p.getStatus();
            if (!e.activity.isDestroyed() && (playing || s == VideoPlayer.PlayerStatus.PLAYER_PAUSE
                    || !e.started && s != VideoPlayer.PlayerStatus.PLAYER_ERR)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_FOLLOW, e), FOLLOW_MS);
            }
            return;
        }
        if (playing) p.pause();
        e.started = false;
        if (e.stateListener != null) e.stateListener.onPlayCompleted(e.activity, e.view, e.loadedSource);
    }

    public void pause(VVideoView view, boolean byUser) {
        Entry e = view == null ? current : entryOf(view);
        if (e == null || e.bean.playerHelper.getPlayer() == null) return;
        handler.removeMessages(MSG_FOLLOW, e);
        e.bean.playerHelper.getPlayer().pause();
        if (e.stateListener != null) e.stateListener.onPlayPaused(e.activity, e.view, e.loadedSource);
        if (e.listener != null) e.listener.onVideoPaused(e.activity, e.view, e.loadedSource);
    }

    /** Stops the view; reset also rewinds it to its range start. */
    public void stopPlay(VVideoView view, boolean reset) {
        Entry e = entryOf(view);
        if (e == null || e.bean.playerHelper.getPlayer() == null) return;
        handler.removeMessages(MSG_FOLLOW, e);
        e.bean.playerHelper.getPlayer().stop();
        if (reset) e.loadedSource = null;
        if (e.stateListener != null) e.stateListener.onPlayStopped(e.activity, view, e.bean.videoSource);
        if (e.listener != null) e.listener.onVideoStopped(e.activity, view, e.bean.videoSource);
    }

    public void onPause(Activity activity) {
        Entry e = entries.get(activity);
        if (e == null || e.bean == null || e.bean.playerHelper.getPlayer() == null) return;
        e.wasPlaying = e.bean.playerHelper.getPlayer().isPlaying();
        if (e.wasPlaying) pause(e.view, false);
    }

    public void onResume(Activity activity) {
        Entry e = entries.get(activity);
        if (e == null || e.bean == null) return;
        current = e;
        if (e.wasPlaying) {
            e.wasPlaying = false;
            long start = e.bean.rangeStart;
            play(e.view, e.bean.videoSource, e.bean.playerHelper.getPlayer().getCurrentPosition(), e.bean.rangeEnd);
            e.bean.rangeStart = start;
        } else if (e.listener != null) {
            e.listener.onVideoResumed(activity, e.view, e.bean.videoSource, true);
        }
    }

    public void onActivityPause(Activity activity) {
        onPause(activity);
    }

    public void onActivityResume(Activity activity) {
        onResume(activity);
    }

    /** The screen is done with its view: the player is released. */
    public void unbind(Activity activity) {
        Entry e = entries.remove(activity);
        if (e == null) return;
        handler.removeMessages(MSG_FOLLOW, e);
        if (e.bean != null && e.bean.playerHelper.getPlayer() != null) {
            VideoPlayer p = e.bean.playerHelper.getPlayer();
            p.stop();
            p.release();
        }
        if (e.listener != null) e.listener.onVideoReleased(activity, e.view, e.bean == null ? null : e.bean.videoSource);
        if (current == e) current = null;
    }

    public OperateBean.PlayerHelper getCurrentPlayer() {
        return current == null || current.bean == null ? null : current.bean.playerHelper;
    }

    public VideoPlayer getPlayer() {
        OperateBean.PlayerHelper h = getCurrentPlayer();
        return h == null ? null : h.getPlayer();
    }

    public OperateBean getOperateBean() {
        return current == null ? null : current.bean;
    }
}
