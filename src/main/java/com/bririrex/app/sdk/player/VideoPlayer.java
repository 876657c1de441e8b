/*
 * A screen hands a URL to play() or setDataSource(); open() drops any old MediaPlayer, builds a
 * new one and prepares it asynchronously, and onPrepared() then seeks, reports the video size and
 * either applies a kept stop or pause or starts playing. The prepared, kept and status fields are
 * shared by these callbacks and the control calls, and each control method first checks them,
 * because MediaPlayer throws IllegalStateException on calls made in the wrong state. Calling
 * stop() leaves prepared false, so a later play() or resume() opens the source again.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;

import org.videolan.libvlc.EventHandler;

import java.util.concurrent.CountDownLatch;

/**
 * The module's video player on the platform's MediaPlayer, drawing into a SurfaceView. Its state
 * is getStatus(); its events go out through the player EventHandler as the screens expect
 * (259 buffering, 260 playing, 261 paused, 262 stopped, 265 end reached, 266 error, 274 video
 * out). A live player (types 6, 7) plays the current camera's RTSP stream. Until the source is
 * prepared, a seek, a stop or a pause is kept for it and a start is left to it; a stopped player
 * is unprepared.
 */
public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    public enum PlayerStatus { PLAYER_IDLE, PLAYER_PREPARED, PLAYER_PLAYING, PLAYER_PAUSE, PLAYER_END, PLAYER_PLAYBACK_END, PLAYER_ERR }

    public static final int EVENT_BUFFERING = 259, EVENT_PLAYING = 260, EVENT_PAUSED = 261, EVENT_STOPPED = 262,
            EVENT_END_REACHED = 265, EVENT_ERROR = 266, EVENT_VIDEO_OUT = 274;
    private static final String TAG = "VideoPlayer";

    private final Context context;
    private final int type;
    private final boolean live;
    private SurfaceView surfaceView;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next stop or release; start, pause and seekTo go by it.
     */
    private boolean prepared;
    /** A stop (PLAYER_END) or pause (PLAYER_PAUSE) asked for while the source prepares. */
    private PlayerStatus kept;
    private PlayerStatus status = PlayerStatus.PLAYER_IDLE;
    /**
     * When null, open() falls back to the camera's live URL, and only for a live player.
     */
    private String url;
    /**
     * The position in ms that onPrepared seeks to; a seekTo before preparation replaces it.
     */
    private long startAt;
    /**
     * The standard RTSP port until setPort changes it.
     */
    private int port = 554;
    private boolean loop, hwDecode, fitSurface, localSource = true, autoReconnect, bufferingEnabled;
    private int surfaceWidth, surfaceHeight, screenMode, scaleType, cacheTime, jitterSize, bufferTime, startPercent;
    private View waitView;
    /**
     * When false, a prepared source waits for an explicit start().
     */
    private boolean autoPlay = true;
    private VCallBack videoSizeCallback;

    public VideoPlayer(SurfaceView surfaceView, Context context, int type, boolean live) {
        this.surfaceView = surfaceView;
        this.context = context;
        this.type = type;
        this.live = live;
    }

    /**
     * Passing -1 leaves cache_value out of the Bundle.
     */
    private void post(int event) { post(event, -1); }

    /** cached goes out as cache_value (percent): 0 while the source prepares or buffers, 100 once it can play. */
    private void post(int event, int cached) {
        Bundle b = new Bundle();
        // The player type goes with each event so listeners can tell one player from another.
        b.putInt("type", type);
        if (cached >= 0) b.putInt("cache_value", cached);
        EventHandler.getInstance().callback(event, b);
    }

    /** rtsp://<camera>:<port>/live for the current camera. */
    public String getLiveUrl() {
        CameraDevice d = SdkManager.getInstance().devMgr.getCurrentDevice();
        String ip = d == null ? CameraDevice.DEFAULT_IP : d.getIpAddr();
        return "rtsp://" + Hosts.camera(ip) + ":" + port + "/live";
    }

    /** Opens url and plays it from the start, as the screens read it. */
    public void setDataSource(String url, int mode) { play(url, mode, 0); }

    /** Plays url from startMs. */
    public void play(String url, int mode, long startMs) {
        this.url = url;
        this.startAt = startMs;
        open();
    }

    public void play(String url, int mode) { play(url, mode, 0); }

    public void initPlay(String url, int mode, long startMs) { play(url, mode, startMs); }

    public void playAt(String url, int mode, long startMs) { play(url, mode, startMs); }

    /**
     * A player stopped before it was prepared, or one with no MediaPlayer at all, is rebuilt from
     * its source; otherwise start() runs, which does nothing while preparing and leaves the start
     * to onPrepared.
     */
    public void play() {
        if (player == null || (!prepared && status == PlayerStatus.PLAYER_END)) open();
        else start();
    }

    private void open() {
        // Releasing first also clears kept and prepared, so a stop or pause meant for the old
        // source does not carry over.
        release();
        String src = url != null ? Hosts.cameraUrl(url) : live ? getLiveUrl() : null;
        // No URL on a non-live player: nothing opens, and status stays as it was.
        if (src == null) return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setLooping(loop);
        try {
            if (surfaceView != null) {
                SurfaceHolder h = surfaceView.getHolder();
                // The display is only attached when the surface already exists; setSurfaceView
                // attaches it later otherwise.
                if (h != null && h.getSurface() != null && h.getSurface().isValid()) player.setDisplay(h);
            }
            player.setDataSource(src);
            // Returns at once; onPrepared or onError continues the work.
            player.prepareAsync();
            if (waitView != null) waitView.setVisibility(View.VISIBLE);
            post(EVENT_BUFFERING, 0);
        } catch (Exception e) {
            VLog.e(TAG, "open " + src, e);
            // The half-built player is dropped before the error is reported.
            release();
            status = PlayerStatus.PLAYER_ERR;
            post(EVENT_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        status = PlayerStatus.PLAYER_PREPARED;
        prepared = true;
        if (waitView != null) waitView.setVisibility(View.GONE);
        post(EVENT_BUFFERING, 100);
        long at = startAt;
        // Example: duration 120000 ms and startPercent 25 give 120000 * 25 / 100 = 30000 ms; the
        // long cast keeps the product from overflowing an int.
        if (at <= 0 && startPercent > 0 && mp.getDuration() > 0) at = mp.getDuration() * (long) startPercent / 100;
        if (at > 0) mp.seekTo((int) at);
        if (videoSizeCallback != null) videoSizeCallback.callBack(new int[]{mp.getVideoWidth(), mp.getVideoHeight()});
        // A stop asked for during preparation wins: the source stops right away and prepared goes
        // false, so a later play() reopens it.
        if (kept == PlayerStatus.PLAYER_END) {
            mp.stop();
            prepared = false;
        }
        // A kept pause or stop becomes the status instead of starting playback.
        if (kept != null) status = kept;
        else if (autoPlay) start();
        // Posted after every successful prepare, including one that ends stopped or paused.
        post(EVENT_VIDEO_OUT);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        status = PlayerStatus.PLAYER_END;
        post(EVENT_END_REACHED);
        // Only a live player with auto-reconnect reopens; a file just reports its end.
        if (live && autoReconnect) open();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VLog.w(TAG, "error " + what + "/" + extra);
        status = PlayerStatus.PLAYER_ERR;
        post(EVENT_ERROR);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) post(EVENT_BUFFERING, 0);
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) post(EVENT_BUFFERING, 100);
        return false;
    }

    public void start() {
        // Before preparation this is a no-op; onPrepared starts playback when autoPlay is on.
        if (player == null || !prepared) return;
        try {
            player.start();
            status = PlayerStatus.PLAYER_PLAYING;
            post(EVENT_PLAYING);
        } catch (IllegalStateException e) {
            VLog.w(TAG, "start in state " + status);
        }
    }

    public void pause() {
        if (player == null) return;
        try {
            if (prepared) player.pause();
            else kept = PlayerStatus.PLAYER_PAUSE;
            status = PlayerStatus.PLAYER_PAUSE;
            post(EVENT_PAUSED);
        } catch (IllegalStateException e) {
            VLog.w(TAG, "pause in state " + status);
        }
    }

    public void resume() {
        if (player == null || (!prepared && status == PlayerStatus.PLAYER_END)) open();
        else start();
    }

    public void stop() {
        if (player != null && prepared) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
        } else if (player != null) {
            // Still preparing: the stop is kept and applied in onPrepared. With no player only the
            // status and event change.
            kept = PlayerStatus.PLAYER_END;
        }
        // A stopped MediaPlayer must be prepared again, so play() and resume() take the open()
        // path after this.
        prepared = false;
        status = PlayerStatus.PLAYER_END;
        post(EVENT_STOPPED);
    }

    public void reset() {
        release();
        status = PlayerStatus.PLAYER_IDLE;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        kept = null;
    }

    /**
     * Unlike reset(), this also lets go of the surface, so a later open() renders nowhere until
     * setSurfaceView.
     */
    public void destroy() {
        release();
        surfaceView = null;
        status = PlayerStatus.PLAYER_IDLE;
    }

    public void seekTo(long ms) {
        // Before preparation the seek becomes the start position; with no player it is dropped.
        if (player != null && !prepared) {
            startAt = ms;
        } else if (player != null) {
            try {
                player.seekTo((int) ms);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public long getCurrentPosition() {
        try {
            return player == null ? 0 : player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public long getDuration() {
        try {
            // MediaPlayer reports -1 when a duration is not known, as with live streams; it is
            // clamped to 0.
            return player == null ? 0 : Math.max(0, player.getDuration());
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public PlayerStatus getStatus() { return status; }
    public PlayerStatus getPlayerStatus() { return status; }
    /**
     * Overwrites the status the callbacks keep, without touching the MediaPlayer.
     */
    public void setPlayerStatus(PlayerStatus s) { status = s; }

    /** Lays the picture out in the surface: the surface keeps the video's aspect within its size. */
    public void applySurfaceLayout() {
        if (surfaceView == null || player == null) return;
        int vw = player.getVideoWidth(), vh = player.getVideoHeight();
        int w = surfaceWidth > 0 ? surfaceWidth : surfaceView.getWidth();
        int h = surfaceHeight > 0 ? surfaceHeight : surfaceView.getHeight();
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) return;
        if (!fitSurface) {
            // Letterboxing: a 1080x1080 surface with 1920x1080 video compares 1166400 with 2073600
            // and takes h = 1080*1080/1920 = 607; the long products keep large sizes from
            // overflowing.
            if ((long) w * vh > (long) h * vw) w = h * vw / vh;
            else h = w * vh / vw;
        }
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        if (lp != null) {
            lp.width = w;
            lp.height = h;
            surfaceView.setLayoutParams(lp);
        }
    }

    public void refreshLayout() { applySurfaceLayout(); }

    public void setSurfaceView(SurfaceView v) {
        surfaceView = v;
        // Moves the running player onto the new surface as well.
        if (player != null && v != null) player.setDisplay(v.getHolder());
    }

    public int getPercent2Start() { return startPercent; }
    public void setStartPercent(int percent) { startPercent = percent; }
    public int getSurfaceWidth() { return surfaceWidth; }
    public int getSurfaceHeight() { return surfaceHeight; }
    public void setSurfaceWidth(int w) { surfaceWidth = w; }
    public void setSurfaceHeight(int h) { surfaceHeight = h; }
    public void setSurfaceSize(int mode) { screenMode = mode; }
    public void setScreenMode(int mode) { screenMode = mode; }
    public void setScaleType(int t) { scaleType = t; }
    public void setFitLayout(boolean fit) { fitSurface = fit; }
    public void setFitSurface(boolean fit) { fitSurface = fit; }
    /**
     * Applies to the current player too, not only to the next open().
     */
    public void setLoop(boolean l) { loop = l; if (player != null) player.setLooping(l); }
    public void setHwDecode(boolean hw) { hwDecode = hw; }
    public void setLocalSource(boolean local) { localSource = local; }
    public void setCacheTime(int seconds) { cacheTime = seconds; }
    public void setJitterSize(int ms) { jitterSize = ms; }
    public void setBufferTime(int seconds) { bufferTime = seconds; }
    public void setBufferingEnabled(boolean on) { bufferingEnabled = on; }
    public void setAutoReconnect(boolean on) { autoReconnect = on; }
    public void setLiveMode(boolean on) { }
    public void setOption(int key, int value) { }
    /**
     * Non-positive ports are ignored; the port is read when getLiveUrl builds the next live URL.
     */
    public void setPort(int p) { if (p > 0) port = p; }
    public void setWaitView(View v) { waitView = v; }
    public boolean isLive() { return live; }
    public void init() { status = PlayerStatus.PLAYER_IDLE; }
    public void setHardDecode(boolean hw) { hwDecode = hw; }
    /** The platform player renders itself: its rates are not reported. */
    public float getOutputFps() { return 0f; }
    public float getDecodeFps() { return 0f; }

    /** Saves the current picture as a JPEG at path; false when there is none. */
    public boolean snapshot(String path) {
        if (surfaceView == null || !isPlaying()) return false;
        try {
            // PixelCopy from a SurfaceView needs API 24.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
            Bitmap b = Bitmap.createBitmap(Math.max(1, surfaceView.getWidth()), Math.max(1, surfaceView.getHeight()), Bitmap.Config.ARGB_8888);
            final int[] result = {PixelCopy.ERROR_UNKNOWN};
            final CountDownLatch done = new CountDownLatch(1);
            // The copy result comes back on its own thread because await() blocks the caller; a
            // callback on the caller's own looper could never run.
            HandlerThread t = new HandlerThread(TAG);
            t.start();
            try {
                PixelCopy.request(surfaceView, b, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int r) {
                        result[0] = r;
                        done.countDown();
                    }
                }, new Handler(t.getLooper()));
                // Waits with no time limit until PixelCopy reports.
                done.await();
            } finally {
                t.quitSafely();
            }
            // The bitmap has the surface's size, at least 1x1, and is saved only when the copy
            // succeeded.
            return result[0] == PixelCopy.SUCCESS && ImgUtils.saveBitmapToFile(b, path);
        } catch (Exception e) {
            return false;
        }
    }
    public long getPosition() { return getCurrentPosition(); }
    public void releaseDecoder() { release(); }
    public void setAutoPlay(boolean on) { autoPlay = on; }
    public void setVideoSizeCallback(VCallBack cb) { videoSizeCallback = cb; }
}
