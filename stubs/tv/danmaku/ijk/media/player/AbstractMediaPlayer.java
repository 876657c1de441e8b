// Stand-in for ijkplayer (served by no registry; a renderer): a player that decodes nothing. It
// reports the events the app waits for: prepareAsync() -> onPrepared (then start() when the
// player starts on prepared), the first start() -> MEDIA_INFO_VIDEO_RENDERING_START, and a
// position that runs with the clock while playing. The duration is the one an MP4's movie header
// (moov/mvhd) gives and the video size the one of its video track's header (trak/tkhd), read from
// the file or the http URL before onPrepared; 0 where the source has none (a live stream). A data
// source that is not a file, http(s) or rtsp URL reports onError.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnSeekCompleteListener onSeekComplete;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private OnErrorListener onError;
    private OnInfoListener onInfo;

    private String dataSource;
    private boolean prepared;
    private boolean playing;
    private boolean rendered;
    private long position;
    private long startedAt;
    protected volatile long duration;
    protected int videoWidth;
    protected int videoHeight;

    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        dataSource = String.valueOf(uri);
    }

    @Override
    public void setDataSource(IMediaDataSource source) {
        dataSource = "data-source:";
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        dataSource = "data-source:";
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        final String source = dataSource;
        handler.post(() -> {
            if (source == null || !(source.startsWith("/") || source.contains("://") || source.startsWith("data-source:"))) {
                if (onError != null) onError.onError(this, MEDIA_ERROR_IO, 0);
                return;
            }
            if (source.startsWith("http") && source.toLowerCase(Locale.ROOT).matches("[^?]*\\.(mp4|mov)(\\?.*)?")) {
                Thread reader = new Thread(() -> {
                    readHeader(source);
                    handler.post(() -> {
                        if (source.equals(dataSource)) onHeaderRead();
                    });
                });
                reader.setDaemon(true);
                reader.start();
                return;
            }
            if (source.startsWith("/")) readHeader(source);
            onHeaderRead();
        });
    }

    private void onHeaderRead() {
        prepared = true;
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (videoWidth > 0 && onVideoSizeChanged != null) {
            onVideoSizeChanged.onVideoSizeChanged(this, videoWidth, videoHeight, 1, 1);
        }
        if (startsOnPrepared()) start();
    }

    /** Whether prepareAsync() goes on to start(); IjkMediaPlayer reads its start-on-prepared option. */
    protected boolean startsOnPrepared() {
        return false;
    }

    /** Reads the duration in ms and the video size from the source's MP4 headers; they stay 0 where it has none. */
    private void readHeader(String source) {
        try (InputStream in = source.startsWith("/") ? new FileInputStream(source) : new URL(source).openStream()) {
            readBoxes(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE);
        } catch (IOException | RuntimeException e) {
            // no (more) header to read
        }
    }

    /**
     * Walks the boxes up to end bytes, into moov and its traks: mvhd's time scale and duration,
     * and the width and height (16.16) of the first tkhd that has a size (the video track's).
     */
    private void readBoxes(DataInputStream in, long end) throws IOException {
        long read = 0;
        while (read + 8 <= end) {
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - read;
            }
            if (size < header) return;
            String name = new String(type, StandardCharsets.US_ASCII);
            long left = size - header;
            if (name.equals("moov") || name.equals("trak")) {
                readBoxes(in, left);
                if (name.equals("moov")) return;
                left = 0;
            } else if (name.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipNBytes(3 + (version == 1 ? 16 : 8));
                long timeScale = in.readInt() & 0xffffffffL;
                long units = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                duration = timeScale == 0 ? 0 : units * 1000 / timeScale;
                left -= 4 + (version == 1 ? 16 : 8) + 4 + (version == 1 ? 8 : 4);
            } else if (name.equals("tkhd") && videoWidth == 0) {
                int version = in.readUnsignedByte();
                // flags, times, track id, reserved, duration; reserved, layer, group, volume, reserved, matrix
                in.skipNBytes(3 + (version == 1 ? 32 : 20) + 16 + 36);
                int width = in.readInt() >>> 16;
                int height = in.readInt() >>> 16;
                if (width > 0 && height > 0) {
                    videoWidth = width;
                    videoHeight = height;
                }
                left -= 4 + (version == 1 ? 32 : 20) + 16 + 36 + 8;
            }
            in.skipNBytes(left);
            read += size;
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!rendered) {
            rendered = true;
            handler.post(() -> {
                if (onInfo != null) onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
        }
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void reset() {
        stop();
        rendered = false;
        position = 0;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        dataSource = null;
    }

    @Override
    public void release() {
        reset();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void seekTo(long msec) {
        position = msec;
        startedAt = SystemClock.uptimeMillis();
        handler.post(() -> {
            if (onSeekComplete != null) onSeekComplete.onSeekComplete(this);
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = getClass().getSimpleName();
        info.mMeta = new IjkMediaMeta();
        return info;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }
}
