/*
 * Tracks a simple playing state on top of MediaControl by setting playState after each play or
 * pause call returns from the superclass.
 */
package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;

/** Controls over a played-back recording; playState 0 is stopped, 1 playing, 2 paused. */
public class PlaybackControl extends MediaControl {
    public int playState = 0;

    public PlaybackControl(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
    }

    @Override
    public void play() {
        super.play();
        playState = 1;
    }

    @Override
    public void play(String path, int mode) {
        super.play(path, mode);
        playState = 1;
    }

    @Override
    public void pause(boolean byUser) {
        super.pause(byUser);
        // Pause sets 2 for both user and non-user pauses, since byUser only goes to the
        // superclass.
        playState = 2;
    }
}
