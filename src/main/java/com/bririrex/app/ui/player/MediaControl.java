package com.bririrex.app.ui.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.handlerview.ddsport.SportDataHandler;

import org.videolan.libvlc.EventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The controls over one player: play and pause, the control bar that hides itself after a few
 * seconds, exit, and the player's event handlers. Subclasses add the live, local and network
 * specifics.
 */
public class MediaControl {
    protected static final long AUTO_HIDE_MS = 5000;
    protected final Activity activity;
    protected VideoPlayer player;
    public final View ctrlView;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final List<EventHandler> eventHandlers = new ArrayList<>();
    protected PlayerListener.StateCallback stateCallback;
    protected ResultCallback switchDevCallback;
    protected PlayerFrameLayout frameLayout;
    protected SportDataHandler sportHandler;
    protected String videoPath;
    /** The screen's play mode (live 1, recording 2); the control keeps it for the screen. */
    public int playMode;
    protected int sourceType;
    protected long rangeStart, rangeEnd;
    protected boolean showing = true;
    protected boolean titleVisible = true;
    protected boolean recordEnable = true;
    protected boolean sportShown;
    protected boolean released;
    /** The screen's own flags: playback it started, and whether the sport overlay shows. */
    public boolean isPlaying;
    public boolean showSport;
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MediaControl(Activity activity, VideoPlayer player, View ctrlView) {
        this.activity = activity;
        this.player = player;
        this.ctrlView = ctrlView;
    }

    public void initView() {
        show();
    }

    public void initUi() {
        initView();
    }

    public void initCtrl() {
        initView();
    }

    public void resetCtrl() {
        handler.removeCallbacks(autoHide);
        show();
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public void setFrameLayout(PlayerFrameLayout layout) {
        frameLayout = layout;
    }

    public void setStateCallback(PlayerListener.StateCallback cb) {
        stateCallback = cb;
    }

    public void setBtnSwitchDevCallback(ResultCallback cb) {
        switchDevCallback = cb;
    }

    public void setSportHandler(SportDataHandler handler) {
        sportHandler = handler;
    }

    public void setSportShown(boolean shown) {
        sportShown = shown;
    }

    /** The views of the sport overlay; the plain control keeps none. */
    public void bindSportViews(View sportView, View addButton, View progress, View tip, View ctrl) {
    }

    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    /** The part of the recording that may be played: start and end in ms. */
    public void setTimeRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public void setRecordEnable(boolean enable) {
        recordEnable = enable;
    }

    public void addEventHandler(EventHandler h) {
        if (h != null && !eventHandlers.contains(h)) eventHandlers.add(h);
    }

    public void removeEventHandler(EventHandler h) {
        eventHandlers.remove(h);
    }

    public boolean isLive() {
        return false;
    }

    public boolean isLiveMode() {
        return isLive();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean canPause() {
        return !isLive();
    }

    public void play() {
        if (player == null || released) return;
        if (videoPath != null && !player.isPlaying()) player.play();
        scheduleHide();
    }

    /** Plays path; mode is the player's source type (0 live, 2 local file, 3 network). */
    public void play(String path, int mode) {
        videoPath = path;
        sourceType = mode;
        if (player == null || released) return;
        player.play(path, mode);
        scheduleHide();
    }

    /** A network source through the local proxy, with bufferMs of it buffered before playing. */
    public void playWithBuffer(String url, int mode, int bufferMs) {
        if (player != null) player.setCacheTime(bufferMs);
        play(url, mode);
    }

    public void pause(boolean byUser) {
        if (player != null && player.isPlaying()) player.pause();
        show();
    }

    public void pause() {
        pause(true);
    }

    public void onPlayPauseClick(View v, Object extra) {
        if (isPlaying()) {
            if (canPause()) pause(true);
        } else {
            play();
        }
    }

    public void onPlayClick(View v, Object extra) {
        onPlayPauseClick(v, extra);
    }

    /** A tap on the picture shows or hides the controls. */
    public void onViewClick(View v, Object extra) {
        if (showing) hide();
        else show();
    }

    public void onFrameViewUpdate(Object frameInfo, boolean landscape) {
    }

    public void onConfigChanged(Configuration config) {
        show();
    }

    /** Back: true when the screen may close now; else the callback gets the answer. */
    public boolean requestExit(boolean byUser, ResultCallback callback) {
        return true;
    }

    public void handleBack(boolean byUser) {
        if (requestExit(byUser, null)) activity.finish();
    }

    /** The device's picture starts once its stream is ready: the plain control has none. */
    public void autoPlayDevice() {
        play();
    }

    public void show() {
        showing = true;
        if (ctrlView != null) ctrlView.setVisibility(View.VISIBLE);
        if (stateCallback != null) stateCallback.onStateChanged(true);
        scheduleHide();
    }

    public void hide() {
        handler.removeCallbacks(autoHide);
        if (!isPlaying()) return;
        showing = false;
        if (ctrlView != null) ctrlView.setVisibility(View.INVISIBLE);
        if (stateCallback != null) stateCallback.onStateChanged(false);
    }

    public boolean isShowing() {
        return showing;
    }

    protected void scheduleHide() {
        handler.removeCallbacks(autoHide);
        handler.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        eventHandlers.clear();
    }
}
