package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.cam.cre_app.R;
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

    /** The camera records in H.265 (its codec setting 1). */
    public boolean isH265File() {
        return device != null && device.getRealDev().param.videoCodec == 1;
    }

    /** The H.265 warning icon of the live controls. */
    public void showH265Warn() {
        View warn = ctrlView == null ? null : ctrlView.findViewById(R.id.iv_h265_warn);
        if (warn != null) warn.setVisibility(View.VISIBLE);
    }

    public void hideH265Warn() {
        View warn = ctrlView == null ? null : ctrlView.findViewById(R.id.iv_h265_warn);
        if (warn != null) warn.setVisibility(View.GONE);
    }

    /** The sharing state changed: the controls are shown again so the share button is current. */
    public void updateShareView() {
        show();
    }
}
