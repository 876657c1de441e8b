/*
 * Stand-in for ijkplayer (tv.danmaku.ijk), which no registry serves: a video renderer. Only the
 * members the project calls. See AbstractMediaPlayer for what it does.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_NOT_SEEKABLE = 801;
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;
    int MEDIA_ERROR_UNKNOWN = 1;

    void setDataSource(String path);
    void setDataSource(Context context, Uri uri, Map<String, String> headers);
    void setDataSource(FileDescriptor fd);
    void setDataSource(IMediaDataSource source);
    void setSurface(Surface surface);
    void setDisplay(SurfaceHolder holder);
    void prepareAsync();
    void start();
    void pause();
    void stop();
    void release();
    void reset();
    void seekTo(long msec);
    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();
    int getVideoWidth();
    int getVideoHeight();
    MediaInfo getMediaInfo();

    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnInfoListener(OnInfoListener listener);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }
    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }
    interface OnBufferingUpdateListener { void onBufferingUpdate(IMediaPlayer mp, int percent); }
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
