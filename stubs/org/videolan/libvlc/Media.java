/*
 * Stand-in for LibVLC's Media (see LibVLC.java): holds the stream address and its options.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    /** Media states, numbered as libvlc_state_t. */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();
    private boolean mHWDecoder;
    int mState = State.NothingSpecial;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoder = enabled;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public int getState() {
        return mState;
    }

    /** Frees the caller's reference; this stand-in holds nothing native, so nothing is freed. */
    public void release() {
    }
}
