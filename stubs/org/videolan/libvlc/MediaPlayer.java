/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It renders nothing: play() reports Playing,
 * pause() Paused, stop() Stopped, on the main thread as the engine does, and the play time runs on
 * the clock while playing.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the play state and a play time counted on the elapsed-real-time clock, and posts each
 * state change to the listener on the main looper; this stub only ever sends Playing, Paused and
 * Stopped, whereas LibVLC's player can also report Opening, Buffering, EndReached and
 * EncounteredError.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x104;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x105;
        public static final int Paused = 0x106;
        public static final int Stopped = 0x107;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private int mState = Media.State.NothingSpecial;
    private long mTime;
    private long mStartedAt;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    public void play() {
        if (mState != Media.State.Playing) {
            mStartedAt = SystemClock.elapsedRealtime();
            setState(Media.State.Playing, Event.Playing);
        }
    }

    public void pause() {
        if (mState == Media.State.Playing) {
            mTime = getTime();
            setState(Media.State.Paused, Event.Paused);
        }
    }

    public void stop() {
        mTime = 0;
        setState(Media.State.Stopped, Event.Stopped);
    }

    public void release() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mState == Media.State.Playing;
    }

    /**
     * Always false here, whatever the media; LibVLC reports whether the loaded media can seek.
     */
    public boolean isSeekable() {
        return false;
    }

    /**
     * Only resets the play clock here; LibVLC's setTime seeks within the media.
     */
    public void setTime(long time) {
        mTime = time;
        mStartedAt = SystemClock.elapsedRealtime();
    }

    public long getTime() {
        return mState == Media.State.Playing ? mTime + SystemClock.elapsedRealtime() - mStartedAt : mTime;
    }

    /** 0: the length of a stream is unknown. */
    public long getLength() {
        return 0;
    }

    public int getPlayerState() {
        return mState;
    }

    private void setState(int state, final int eventType) {
        mState = state;
        if (mMedia != null) {
            mMedia.mState = state;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = mListener;
                if (listener != null) {
                    listener.onEvent(new Event(eventType));
                }
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SurfaceView mView;
        private boolean mAttached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mView = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            attachViews(null);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            mAttached = mView != null;
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (mAttached) {
                mAttached = false;
                for (Callback callback : new ArrayList<>(mCallbacks)) {
                    callback.onSurfacesDestroyed(this);
                }
            }
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }
    }
}
