package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bririrex.app.sdk.player.VideoPlayer;

/** Controls over a local video file, with its sport overlay. */
public class MediaCtrl extends MediaControl {
    /** Home was pressed: playback resumes on return only if home paused it. */
    public boolean homeKeyPressed;
    public ImageView playPauseView;
    /** The on-screen controls inflated into the control layer. */
    public View osdView;
    private boolean fromOtherPage;
    private View sportView;

    public MediaCtrl(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
        osdView = ctrlView instanceof ViewGroup && ((ViewGroup) ctrlView).getChildCount() > 0
                ? ((ViewGroup) ctrlView).getChildAt(0) : ctrlView;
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
