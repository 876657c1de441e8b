/*
 * Keeps the remote live view's control state (microphone mute, small or large stream) and mirrors
 * it into the portrait bar. Clicks from both bars arrive through onViewClick and are routed by
 * view id. The screen calls setDevice, setVerticalShowView and setDownloadCallback first: without
 * a device a snapshot only shows a failure toast, and without the bar, state changes are kept but
 * not shown. A snapshot runs asynchronously: the player's capture callback writes the picture to
 * disk and then reports it as a completed download.
 */
package com.bririrex.app.ui.player;

import android.app.Activity;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.transfer.model.TransferError;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.util.ToastUtils;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.widget.PLVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
        // The bar is updated in the same step, so the icon follows micMute.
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
        // In landscape the portrait bar is hidden; returning to portrait shows it again.
        if (verticalShowView != null) verticalShowView.setHidden(landscape);
    }

    /** Shows the current state in the portrait bar. */
    public void refreshState() {
        if (verticalShowView == null) return;
        verticalShowView.setMicMute(micMute);
        // The share icon depends on the device, so it is refreshed only once setDevice has been
        // called.
        if (device != null) verticalShowView.refreshShareIcon();
    }

    public void onViewClick(View v, Object extra) {
        int id = v.getId();
        if (id == R.id.menu_player_mic) {
            setMicMute(!micMute);
        } else if (id == R.id.menu_share) {
            refreshState();
        } else if (id == R.id.menu_dev_res) {
            // The clicked view's selected state carries the stream choice, so the icon shows small
            // stream when selected.
            smallStream = !smallStream;
            v.setSelected(smallStream);
        } else if (id == R.id.menu_snapshot) {
            snapshot();
        }
    }

    /** The player captures its picture; it is saved in the camera's album folder and reported to the screen's download callback. */
    private void snapshot() {
        PLVideoView video = (PLVideoView) activity.findViewById(R.id.video_player_view);
        if (video == null || device == null) {
            ToastUtils.show(R.string.snap_plabck_fail);
            return;
        }
        // The listener is set before captureImage so that it is in place when the player delivers
        // the picture bytes.
        video.setOnImageCapturedListener(new PLOnImageCapturedListener() {
            @Override
            public void onImageCaptured(byte[] data) {
                // The file goes into the camera's album folder, named R_ plus a second-resolution
                // timestamp (fourteen digits) and .jpg.
                File f = new File(PathUtils.getDirPath(device, 0) + "R_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg");
                try {
                    if (data == null) throw new IOException("no picture");
                    Files.write(f.toPath(), data);
                } catch (Exception e) {
                    // A missing picture or a failed write reports an error with no TransferError
                    // and skips the capture notice to the screen.
                    if (downloadCallback != null) downloadCallback.onError((TransferError) null);
                    return;
                }
                if (activity instanceof RemoteLiveQiniuPlayerActivity) ((RemoteLiveQiniuPlayerActivity) activity).showCaptureLoading(f.getPath());
                if (downloadCallback == null) return;
                // The whole size is reported as started and progressed at once, since the bytes
                // are already on disk when this runs.
                downloadCallback.onStart(data.length);
                downloadCallback.onProgress(data.length);
                downloadCallback.onFinish(f.getPath());
            }
        });
        video.captureImage(0);
    }
}
