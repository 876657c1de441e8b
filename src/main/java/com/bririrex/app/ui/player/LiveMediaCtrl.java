package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;

/** Controls over a camera's live picture: no pause, and back asks nothing. */
public class LiveMediaCtrl extends ExtendedMediaCtrl {
    private FrameVerticalShowView verShowView;
    private int displayMode;

    public LiveMediaCtrl(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
    }

    @Override
    public boolean isLive() {
        return true;
    }

    public void setVerShowView(FrameVerticalShowView view) {
        verShowView = view;
        if (view != null) view.setMediaCtrl(this);
    }

    /** The camera's picture layout (front, rear, picture in picture). */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        if (verShowView != null) verShowView.setDisplayMode(mode);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /** The sharing state changed: the controls are shown again so the share button is current. */
    public void updateShareView() {
        show();
    }
}
