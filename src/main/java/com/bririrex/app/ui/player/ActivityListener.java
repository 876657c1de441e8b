package com.bririrex.app.ui.player;

import android.app.Activity;

import com.bririrex.app.ui.widget.VVideoView;

/** A screen's video view changed state; id is the played source. */
public interface ActivityListener {
    void onVideoStopped(Activity context, VVideoView videoView, String id);

    void onVideoResumed(Activity context, VVideoView videoView, String id, boolean needPlay);

    void onVideoReleased(Activity context, VVideoView videoView, String id);

    void onVideoPaused(Activity context, VVideoView videoView, String id);
}
