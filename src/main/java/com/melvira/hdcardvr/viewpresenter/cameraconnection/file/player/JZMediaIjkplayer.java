/*
 * Adapts ijkplayer to JiaoZi's player interface. prepare() builds a fresh IjkMediaPlayer from
 * jzDataSource and JZMediaManager's surface and prepares it asynchronously. The control methods
 * forward to that player and do nothing once release() has cleared it. Each player callback is
 * wrapped as a JzvdEvent and posted through post().
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.view.Surface;

import java.io.IOException;

import cn.jzvd.JZMediaInterface;
import cn.jzvd.JZMediaManager;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdMgr;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * JiaoZi's player engine over ijkplayer: JZMediaManager calls prepare() and release() on its media
 * thread; the player's events go to the current Jzvd on the main thread.
 */
public class JZMediaIjkplayer extends JZMediaInterface implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener {

    /**
     * Null before prepare() and after release(); the control methods check it, so calls made then
     * are ignored instead of failing.
     */
    private IjkMediaPlayer ijkMediaPlayer;

    @Override
    public void start() {
        if (ijkMediaPlayer != null) ijkMediaPlayer.start();
    }

    @Override
    public void prepare() {
        // Each prepare makes a new player and does not release the old one, so release() has to
        // run before the next prepare().
        ijkMediaPlayer = new IjkMediaPlayer();
        // mediacodec 0 keeps ijkplayer on software decoding. start-on-prepared 0 stops the player
        // from starting itself, so playback begins only with the explicit start() in onPrepared.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOnPreparedListener(this);
        ijkMediaPlayer.setOnVideoSizeChangedListener(this);
        ijkMediaPlayer.setOnCompletionListener(this);
        ijkMediaPlayer.setOnErrorListener(this);
        ijkMediaPlayer.setOnInfoListener(this);
        ijkMediaPlayer.setOnBufferingUpdateListener(this);
        ijkMediaPlayer.setOnSeekCompleteListener(this);
        // Looping is read from the data source only here, so changing it takes effect at the next
        // prepare().
        ijkMediaPlayer.setLooping(jzDataSource.looping);
        try {
            ijkMediaPlayer.setDataSource(jzDataSource.getCurrentUrl().toString());
            ijkMediaPlayer.setSurface(JZMediaManager.surface);
            ijkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        if (ijkMediaPlayer != null) ijkMediaPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return ijkMediaPlayer != null && ijkMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        if (ijkMediaPlayer != null) ijkMediaPlayer.seekTo(time);
    }

    @Override
    public void release() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.release();
            // Clearing the field turns later control calls into no-ops, and getCurrentPosition and
            // getDuration then report 0.
            ijkMediaPlayer = null;
        }
    }

    @Override
    public long getCurrentPosition() {
        return ijkMediaPlayer == null ? 0 : ijkMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return ijkMediaPlayer == null ? 0 : ijkMediaPlayer.getDuration();
    }

    @Override
    public void setSurface(Surface surface) {
        if (ijkMediaPlayer != null) ijkMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (ijkMediaPlayer != null) ijkMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setSpeed(float speed) {
        if (ijkMediaPlayer != null) ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "speed", String.valueOf(speed));
    }

    /** Runs {@code event} on the main thread against the Jzvd that is playing, if any. */
    private void post(final JzvdEvent event) {
        // The current Jzvd is looked up when the runnable runs, not when the player raised the
        // event, so an event queued before a switch reaches the newly current Jzvd.
        JZMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Jzvd jzvd = JzvdMgr.getCurrentJzvd();
                if (jzvd != null) event.on(jzvd);
            }
        });
    }

    private interface JzvdEvent {
        void on(Jzvd jzvd);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // Playback starts here because start-on-prepared was turned off; only after that is the
        // Jzvd told it is prepared.
        ijkMediaPlayer.start();
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onPrepared(); }
        });
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        // The size is stored on JZMediaManager before posting, so the Jzvd reads the new
        // dimensions when it handles the event.
        JZMediaManager.instance().currentVideoWidth = width;
        JZMediaManager.instance().currentVideoHeight = height;
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onVideoSizeChanged(); }
        });
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onAutoCompletion(); }
        });
    }

    @Override
    public boolean onError(IMediaPlayer mp, final int what, final int extra) {
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onError(what, extra); }
        });
        // Returning true marks the error handled, so ijkplayer does not also fire onCompletion for
        // it.
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, final int what, final int extra) {
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onInfo(what, extra); }
        });
        return false;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, final int percent) {
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.setBufferProgress(percent); }
        });
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        post(new JzvdEvent() {
            public void on(Jzvd jzvd) { jzvd.onSeekComplete(); }
        });
    }
}
