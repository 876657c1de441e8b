package com.bririrex.app.ui.player;

import android.app.Activity;

import com.bririrex.app.ui.widget.VVideoView;

/** Playback of a screen's video view started, paused, completed or stopped. */
public interface PlayStateListener {
    void onPlayStarted(Activity activity, VVideoView videoView, String videoUrl, boolean lastPlayState);

    void onPlayPaused(Activity activity, VVideoView videoView, String videoUrl);

    void onPlayCompleted(Activity activity, VVideoView videoView, String videoUrl);

    void onPlayStopped(Activity activity, VVideoView videoView, String videoUrl);
}
