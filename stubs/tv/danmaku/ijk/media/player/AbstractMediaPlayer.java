/*
 * Stand-in for ijkplayer (tv.danmaku.ijk), which no registry serves: a video renderer. It decodes
 * nothing and draws nothing. It reports to its listeners what a real player reports, on the main
 * looper: prepared, the video size, the first rendered frame, buffering, and completion once the
 * playing clock reaches the duration. A live stream (rtsp, rtp, udp) has no duration and does not
 * complete. A source that cannot be opened (a missing local file) reports an error instead.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    /** Length given to a recording whose own length cannot be read here. */
    static final long UNKNOWN_FILE_DURATION_MS = 10_000L;
    static final int VIDEO_WIDTH = 1920;
    static final int VIDEO_HEIGHT = 1080;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBuffering;
    private OnVideoSizeChangedListener onVideoSize;

    private String source;
    private boolean live;
    private boolean prepared;
    private boolean playing;
    private boolean firstFrameShown;
    private long duration;
    private long position;
    private long playingSince;
    protected final MediaInfo mediaInfo = new MediaInfo();

    private final Runnable completionCheck = new Runnable() {
        @Override public void run() {
            if (!playing || live) return;
            if (getCurrentPosition() >= duration) {
                position = duration;
                playing = false;
                if (onCompletion != null) onCompletion.onCompletion(AbstractMediaPlayer.this);
            } else {
                handler.postDelayed(this, Math.max(10L, duration - getCurrentPosition()));
            }
        }
    };

    @Override public void setDataSource(String path) { source = path; }
    @Override public void setDataSource(Context context, Uri uri, Map<String, String> headers) { source = String.valueOf(uri); }
    @Override public void setDataSource(FileDescriptor fd) { source = "fd:"; }
    @Override public void setDataSource(IMediaDataSource dataSource) { source = "fd:"; }
    @Override public void setSurface(Surface surface) { }
    @Override public void setDisplay(SurfaceHolder holder) { }

    @Override public void prepareAsync() {
        final String src = source == null ? "" : source;
        handler.post(new Runnable() {
            @Override public void run() {
                String lower = src.toLowerCase();
                live = lower.startsWith("rtsp:") || lower.startsWith("rtp:") || lower.startsWith("udp:");
                String localPath = lower.startsWith("file://") ? Uri.parse(src).getPath() : (src.startsWith("/") ? src : null);
                if (src.isEmpty() || (localPath != null && !new File(localPath).isFile())) {
                    if (onError != null) onError.onError(AbstractMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                    return;
                }
                duration = live ? 0L : readDuration(localPath);
                prepared = true;
                mediaInfo.mMeta.setVideo(VIDEO_WIDTH, VIDEO_HEIGHT);
                if (onPrepared != null) onPrepared.onPrepared(AbstractMediaPlayer.this);
                if (onVideoSize != null) onVideoSize.onVideoSizeChanged(AbstractMediaPlayer.this, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
            }
        });
    }

    private static long readDuration(String localPath) {
        if (localPath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(localPath);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null && Long.parseLong(value) > 0) return Long.parseLong(value);
            } catch (RuntimeException ignored) {
            } finally {
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }
        return UNKNOWN_FILE_DURATION_MS;
    }

    @Override public void start() {
        if (!prepared || playing) return;
        if (!live && position >= duration) position = 0;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override public void run() {
                if (!playing) return;
                if (onBuffering != null) onBuffering.onBufferingUpdate(AbstractMediaPlayer.this, 100);
                if (!firstFrameShown) {
                    firstFrameShown = true;
                    if (onInfo != null) onInfo.onInfo(AbstractMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
        if (!live) handler.postDelayed(completionCheck, Math.max(10L, duration - position));
    }

    @Override public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completionCheck);
    }

    @Override public void stop() {
        pause();
        prepared = false;
    }

    @Override public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        onPrepared = null; onCompletion = null; onError = null; onInfo = null; onBuffering = null; onVideoSize = null;
    }

    @Override public void reset() {
        stop();
        handler.removeCallbacksAndMessages(null);
        source = null; position = 0; duration = 0; firstFrameShown = false; live = false;
    }

    @Override public void seekTo(long msec) {
        position = live ? 0 : Math.max(0, Math.min(msec, duration));
        if (playing) {
            playingSince = SystemClock.uptimeMillis();
            handler.removeCallbacks(completionCheck);
            handler.postDelayed(completionCheck, Math.max(10L, duration - position));
        }
    }

    @Override public boolean isPlaying() { return playing; }

    @Override public long getCurrentPosition() {
        if (live) return playing ? SystemClock.uptimeMillis() - playingSince : 0;
        long p = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
        return Math.min(p, duration);
    }

    @Override public long getDuration() { return duration; }
    @Override public int getVideoWidth() { return prepared ? VIDEO_WIDTH : 0; }
    @Override public int getVideoHeight() { return prepared ? VIDEO_HEIGHT : 0; }
    @Override public MediaInfo getMediaInfo() { return mediaInfo; }

    @Override public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    @Override public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }
    @Override public void setOnErrorListener(OnErrorListener l) { onError = l; }
    @Override public void setOnInfoListener(OnInfoListener l) { onInfo = l; }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { onBuffering = l; }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSize = l; }
}
