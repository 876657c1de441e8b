package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.ui.util.ToastUtils;

/**
 * The controls of the 4G remote live view: microphone, sharing, picture size and snapshot. The
 * portrait and landscape bars forward their clicks here; the state shows in the portrait bar.
 */
public class RemoteMediaCtrl {
    private final Activity activity;
    private final View ctrlView;
    private CameraDevice device;
    private DownloadCallback downloadCallback;
    private RemoteFrameVerticalShowView verticalShowView;
    private boolean micMute;
    private boolean smallStream;
    private boolean landscape;

    public RemoteMediaCtrl(Activity activity, View ctrlView) {
        this.activity = activity;
        this.ctrlView = ctrlView;
    }

    public void setDevice(CameraDevice device) {
        this.device = device;
    }

    public void setDownloadCallback(DownloadCallback cb) {
        downloadCallback = cb;
    }

    public void setVerticalShowView(RemoteFrameVerticalShowView view) {
        verticalShowView = view;
    }

    public void setMicMute(boolean mute) {
        micMute = mute;
        if (verticalShowView != null) verticalShowView.setMicMute(mute);
    }

    public boolean isMicMute() {
        return micMute;
    }

    public boolean isSmallStream() {
        return smallStream;
    }

    /** The bars follow the screen: the portrait bar hides in landscape. */
    public void onOrientationChange(boolean landscape) {
        this.landscape = landscape;
        if (verticalShowView != null) verticalShowView.setHidden(landscape);
    }

    /** Shows the current state in the portrait bar. */
    public void refreshState() {
        if (verticalShowView == null) return;
        verticalShowView.setMicMute(micMute);
        if (device != null) verticalShowView.refreshShareIcon();
    }

    public void onViewClick(View v, Object extra) {
        int id = v.getId();
        if (id == R.id.menu_player_mic) {
            setMicMute(!micMute);
        } else if (id == R.id.menu_share) {
            refreshState();
        } else if (id == R.id.menu_dev_res) {
            smallStream = !smallStream;
            v.setSelected(smallStream);
        } else if (id == R.id.menu_snapshot) {
            // The stand-in live player renders no frames to capture.
            ToastUtils.show(R.string.snap_plabck_fail);
        }
    }
}
