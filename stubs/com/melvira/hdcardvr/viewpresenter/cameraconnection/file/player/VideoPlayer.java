/*
 * Stand-in for ExoPlayer r1's demo player (DemoPlayer, which the app carried under this name), over
 * the ExoPlayer r1 stand-in: a renderer, so nothing is decoded. prepare() reports PREPARING, then
 * READY once the renderer builder has looked at the media (duration and video size); the position
 * runs with the clock while playWhenReady, and ENDED is reported at the end of a known duration.
 * Events come on the main thread. Called members only.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayer implements PlayerControl.Player {

    public interface RendererBuilder {
        /** Looks at the media and calls player.onRenderers(...) or player.onRenderersError(...). */
        void buildRenderers(VideoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    private final RendererBuilder rendererBuilder;
    private final PlayerControl playerControl;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    private boolean backgrounded;
    private long duration = ExoPlayer.UNKNOWN_TIME;
    private long position;
    private long startedAt;
    private Surface surface;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        this.playerControl = new PlayerControl(this);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The listener is dropped. DemoPlayer keeps it and passes it each cue the text renderer reads,
     * but here no cue is ever reported.
     */
    public void setCaptionListener(CaptionListener listener) {
    }

    /**
     * The listener is dropped, and no ID3 frame is ever reported, unlike DemoPlayer, which
     * forwards them.
     */
    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * This only forgets the surface. DemoPlayer also hands the video renderer a null surface and
     * waits for that to finish.
     */
    public void blockingClearSurface() {
        surface = null;
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    /**
     * The flag is only stored. DemoPlayer also disables the video track and clears the surface
     * while backgrounded, then restores the track.
     */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    public void prepare() {
        rendererBuilder.cancel();
        setState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /** From the renderer builder: the media can be played. */
    void onRenderers(final long durationMs, final int width, final int height) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                duration = durationMs;
                if (width > 0 && height > 0) {
                    for (Listener listener : listeners) listener.onVideoSizeChanged(width, height, 0, 1f);
                }
                startedAt = SystemClock.elapsedRealtime();
                setState(ExoPlayer.STATE_READY);
                scheduleEnd();
            }
        });
    }

    /** From the renderer builder: the media can't be played. */
    void onRenderersError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) listener.onError(e);
                setState(ExoPlayer.STATE_IDLE);
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        position = getCurrentPosition();
        startedAt = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) listener.onStateChanged(playWhenReady, state);
        scheduleEnd();
    }

    @Override
    public void seekTo(long positionMs) {
        position = positionMs;
        startedAt = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    @Override
    public long getCurrentPosition() {
        long now = position;
        if (state == ExoPlayer.STATE_READY && playWhenReady) {
            now += SystemClock.elapsedRealtime() - startedAt;
        }
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getBufferedPercentage() {
        // Buffering is not measured: the result is 100 once READY and 0 otherwise.
        return state == ExoPlayer.STATE_READY ? 100 : 0;
    }

    public void release() {
        rendererBuilder.cancel();
        mainHandler.removeCallbacksAndMessages(null);
        surface = null;
        state = ExoPlayer.STATE_IDLE;
        // DemoPlayer keeps its listeners on release. Here they are cleared, so nothing is reported
        // to them afterwards.
        listeners.clear();
    }

    private void setState(int newState) {
        state = newState;
        for (Listener listener : listeners) listener.onStateChanged(playWhenReady, newState);
    }

    private void scheduleEnd() {
        mainHandler.removeCallbacks(end);
        if (state == ExoPlayer.STATE_READY && playWhenReady && duration > 0) {
            mainHandler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(ExoPlayer.STATE_ENDED);
        }
    };
}
