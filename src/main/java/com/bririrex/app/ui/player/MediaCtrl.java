package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;

/**
 * Controls over a local video file, with its sport overlay. isPlaying and showSport are the
 * screen's own flags: playback it started, and whether the overlay shows.
 */
public class MediaCtrl extends MediaControl {
    public boolean isPlaying;
    public boolean showSport;
    private boolean fromOtherPage;
    private View sportView;

    public MediaCtrl(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
    }

    public void setFromOtherPage(boolean fromOtherPage) {
        this.fromOtherPage = fromOtherPage;
    }

    @Override
    public void bindSportViews(View sportView, View addButton, View progress, View tip, View ctrl) {
        this.sportView = sportView;
    }

    @Override
    public void setSportShown(boolean shown) {
        super.setSportShown(shown);
        showSport = shown;
        if (sportView != null) sportView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void play(String path, int mode) {
        super.play(path, mode);
        isPlaying = true;
    }

    /** Plays on from where it paused. */
    public void resume() {
        if (player == null || videoPath == null) return;
        player.resume();
        isPlaying = true;
        scheduleHide();
    }
}
