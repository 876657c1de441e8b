package com.bririrex.app.ui.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.media.crop.CropFileBean;
import com.bririrex.app.sdk.player.VideoPlayer;

/** Controls over a camera's stream: which camera, and whether it plays live or a recording. */
public class ExtendedMediaCtrl extends MediaControl {
    protected CameraDevice device;
    protected CropFileBean.CropFileType playType;
    protected boolean smallStream;
    protected boolean landscape;

    public ExtendedMediaCtrl(Activity activity, VideoPlayer player, View ctrlView) {
        super(activity, player, ctrlView);
    }

    public void setDevice(CameraDevice device) {
        this.device = device;
    }

    public CameraDevice getDevice() {
        return device;
    }

    public void switchPlayType(CropFileBean.CropFileType type, boolean smallStream) {
        this.playType = type;
        this.smallStream = smallStream;
        show();
    }

    public CropFileBean.CropFileType getPlayType() {
        return playType;
    }

    /** Plays the current source again; a position below 0 starts it over. */
    public void replay(long positionMs) {
        if (videoPath == null) return;
        play(videoPath, sourceType);
        if (positionMs >= 0 && player != null) player.seekTo((int) positionMs);
    }

    /** Takes the screen's current orientation after a rotation. */
    public void refreshOrientation() {
        landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        show();
    }
}
