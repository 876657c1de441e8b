// Stand-in for Qiniu PLDroidPlayer's PLVideoView (a renderer with native code, served by no
// registry). It decodes nothing: start() on a path reports prepared, the video size and the first
// rendered frame, as the live screen waits for; an empty path reports an error. pause and
// stopPlayback change the playing state the screen reads; onCompletion never fires for a live stream.
// captureImage hands the listener a blank JPEG of the stream's shape while it plays (nothing is decoded), else null.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnImageCapturedListener;

import java.io.ByteArrayOutputStream;

/**
 * A view with no decoder behind it: listener calls come from runnables posted on the main thread,
 * and playing state is only a flag that they set.
 */
public class PLVideoView extends FrameLayout {
    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;
    private static final int STAND_IN_WIDTH = 1280;
    private static final int STAND_IN_HEIGHT = 720;

    private final SurfaceView surfaceView;
    private final PLMediaPlayer player = new PLMediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View bufferingIndicator;
    private AVOptions options;
    private int aspectRatio = ASPECT_RATIO_FIT_PARENT;
    private String path;
    private PLMediaPlayer.OnPreparedListener onPrepared;
    private PLMediaPlayer.OnInfoListener onInfo;
    private PLMediaPlayer.OnVideoSizeChangedListener onSize;
    private PLMediaPlayer.OnCompletionListener onCompletion;
    private PLMediaPlayer.OnErrorListener onError;
    private PLOnImageCapturedListener onCaptured;

    public PLVideoView(Context context) {
        this(context, null);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setBufferingIndicator(View v) {
        if (bufferingIndicator != null && bufferingIndicator != v) bufferingIndicator.setVisibility(GONE);
        bufferingIndicator = v;
    }

    /**
     * The stored ratio changes no layout here, unlike PLDroidPlayer, where it sets how the video
     * is scaled in the view.
     */
    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
    }

    public int getDisplayAspectRatio() {
        return aspectRatio;
    }

    /**
     * The options are kept but never applied to anything, unlike PLDroidPlayer, which configures
     * its player from them.
     */
    public void setAVOptions(AVOptions o) {
        options = o;
    }

    public void setVideoPath(String p) {
        path = p;
        player.setDataSource(p);
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener l) { onPrepared = l; }
    public void setOnInfoListener(PLMediaPlayer.OnInfoListener l) { onInfo = l; }
    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener l) { onSize = l; }
    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener l) { onCompletion = l; }
    public void setOnErrorListener(PLMediaPlayer.OnErrorListener l) { onError = l; }

    public void start() {
        handler.removeCallbacksAndMessages(null);
        if (path == null || path.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onError != null) onError.onError(player, -1);
                }
            });
            return;
        }
        // No buffering start or end info is ever reported, so the indicator shows only until the
        // posted start runs.
        if (bufferingIndicator != null) bufferingIndicator.setVisibility(VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                player.setPlaying(true);
                if (onPrepared != null) onPrepared.onPrepared(player);
                // This is always 1280x720, whatever the stream, unlike PLDroidPlayer, which
                // reports the decoded video's size.
                if (onSize != null) onSize.onVideoSizeChanged(player, STAND_IN_WIDTH, STAND_IN_HEIGHT);
                if (bufferingIndicator != null) bufferingIndicator.setVisibility(GONE);
                if (onInfo != null) onInfo.onInfo(player, PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        });
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener l) { onCaptured = l; }

    public void captureImage(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onCaptured == null) return;
                if (!isPlaying()) {
                    onCaptured.onImageCaptured(null);
                    return;
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                Bitmap.createBitmap(STAND_IN_WIDTH / 10, STAND_IN_HEIGHT / 10, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                onCaptured.onImageCaptured(jpeg.toByteArray());
            }
        }, delayMs);
    }

    public void pause() {
        player.setPlaying(false);
    }

    /** Stops the stream; start() needs a new path. */
    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        player.setPlaying(false);
        path = null;
    }
}
