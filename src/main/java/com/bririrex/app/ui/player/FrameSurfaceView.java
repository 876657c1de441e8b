/*
 * Wraps the player's drawing surface with a cover picture, a snapshot thumbnail and two overlay
 * texts. Touches reach the gesture detector only while gestureEnabled is set. A confirmed single
 * tap goes to the click listener if one is set, and otherwise to the media control. Each setter
 * that affects the overlay rebuilds the whole info line through updateInfo, and orientation,
 * layout and content mode changes ask the player to refresh its layout.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.widget.VNetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The player's picture frame: the surface the player draws on, its cover picture, the snapshot
 * thumbnail, and a line of overlay text (time, speed, the rear camera's state).
 */
public class FrameSurfaceView extends AbsFrameView<SurfaceView> {
    public VNetworkImageView coverImage;
    public boolean gestureEnabled = false;
    public boolean isShowSubView = true;
    public boolean isFullScreen = false;
    /**
     * Set through setMediaPlayerLib and may stay null, so every refreshLayout call checks it
     * first.
     */
    private VideoPlayer player;
    private MediaControl mediaCtrl;
    private OnClickListener singleClickListener;
    private ImageView snapshotView;
    private TextView infoText;
    private TextView subCamText;
    private boolean gpsInfoVisible = true;
    private boolean sportInfoHidden = false;
    /**
     * Epoch milliseconds shown as a date and time; 0 or less leaves the date out of the overlay.
     */
    private long playTime;
    private GpsPoint lastGps;
    private PlaybackInfo track;
    private CameraDevice childDev;
    /**
     * Wall-clock milliseconds when sharing started, 0 until updateShareTime first runs; nothing
     * here resets it.
     */
    private long shareStart;
    private GestureDetector detector;

    public FrameSurfaceView(Context context) {
        super(context, R.layout.frame_surface_view_lay);
        bind();
    }

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.frame_surface_view_lay);
        bind();
    }

    private void bind() {
        coverImage = (VNetworkImageView) findViewById(R.id.cover_img);
        snapshotView = (ImageView) findViewById(R.id.iv_surface_snapshot);
        infoText = (TextView) findViewById(R.id.tv_surface_info);
        subCamText = (TextView) findViewById(R.id.tv_surface_sub_cam);
        detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // An explicit click listener takes precedence; the media control only shows or
                // hides its controls when no listener is set.
                if (singleClickListener != null) singleClickListener.onClick(FrameSurfaceView.this);
                else if (mediaCtrl != null) mediaCtrl.onViewClick(FrameSurfaceView.this, null);
                return true;
            }
        });
        getContentView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With gestures off this returns false, so the touch is not consumed here; with
                // them on, the detector's result decides.
                return gestureEnabled && detector.onTouchEvent(event);
            }
        });
    }

    public void setMediaPlayerLib(VideoPlayer player) {
        this.player = player;
    }

    public void setMediaCtrl(MediaControl ctrl) {
        mediaCtrl = ctrl;
    }

    public void setOnSingleClickListener(OnClickListener l) {
        singleClickListener = l;
    }

    /** Full screen in landscape, the top half in portrait. */
    public void applyOrientation(boolean fromConfig, Configuration config) {
        // A null config falls back to the orientation in the resources' current configuration.
        boolean landscape = config != null
                ? config.orientation == Configuration.ORIENTATION_LANDSCAPE
                : getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        isFullScreen = landscape;
        setContentMode(landscape ? ContentMode.full : ContentMode.half_top);
        // The player re-fits its picture to the new content mode, full or top half.
        if (player != null) player.refreshLayout();
    }

    public void onDeviceStateChanged(DeviceStatus status, boolean landscape) {
        onStatusChanged(status, landscape);
        updateInfo();
    }

    public void setGpsInfoVisibility(boolean visible) {
        gpsInfoVisible = visible;
        updateInfo();
    }

    public void setSportInfoHidden(boolean hidden) {
        sportInfoHidden = hidden;
        updateInfo();
    }

    /** Shows the snapshot just taken as a thumbnail over the picture. */
    public void showSnapshot(String path) {
        if (snapshotView == null || path == null) return;
        // decodeFile gives null for a file it cannot decode, and that simply clears the thumbnail.
        snapshotView.setImageBitmap(BitmapFactory.decodeFile(path));
        snapshotView.setVisibility(VISIBLE);
        // After 3000 ms the thumbnail is hidden and its bitmap is released from the view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                snapshotView.setVisibility(GONE);
                snapshotView.setImageBitmap(null);
            }
        }, 3000);
    }

    public void updateGps(GpsPoint point) {
        lastGps = point;
        updateInfo();
    }

    public void setTrack(PlaybackInfo track) {
        this.track = track;
    }

    public void setPlayTime(long time) {
        playTime = time;
        updateInfo();
    }

    /** The sharing started now; the overlay shows how long it runs. */
    public void updateShareTime() {
        // Only the first call sets the start; later calls just refresh the elapsed time in the
        // overlay.
        if (shareStart == 0) shareStart = System.currentTimeMillis();
        updateInfo();
    }

    public void setChildDev(CameraDevice dev) {
        childDev = dev;
        updateRearCamConnect(dev);
    }

    public void updateRearCamConnect(CameraDevice dev) {
        if (subCamText == null) return;
        // The rear-camera label shows only when the device reports a slave and isShowSubView
        // allows it; a null device hides it.
        boolean hasRear = dev != null && dev.hasSlave();
        subCamText.setVisibility(hasRear && isShowSubView ? VISIBLE : GONE);
    }

    public void updateRearCamState(CameraDevice dev) {
        updateRearCamConnect(dev);
        if (subCamText != null && dev != null && dev.hasSlave()) {
            // The selected state marks a connected rear camera; a null slave device counts as not
            // connected.
            subCamText.setSelected(dev.getSlaveDevice() != null && dev.getSlaveDevice().isConnected());
        }
    }

    /**
     * Rebuilds the line from scratch in a fixed order (date and time, speed, elapsed share time),
     * joined by two spaces, and hides the text when no part applies.
     */
    private void updateInfo() {
        if (infoText == null) return;
        StringBuilder sb = new StringBuilder();
        if (playTime > 0) {
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(playTime)));
        }
        if (gpsInfoVisible && !sportInfoHidden && lastGps != null) {
            if (sb.length() > 0) sb.append("  ");
            // Speed is rounded to whole km/h, e.g. 52.6 gives "53 km/h". Both the GPS flag and the
            // sport flag must allow it.
            sb.append(String.format(Locale.US, "%.0f km/h", lastGps.speed));
        }
        if (shareStart > 0) {
            if (sb.length() > 0) sb.append("  ");
            // Elapsed seconds shown as minutes:seconds, e.g. 125 s gives 02:05. Minutes do not
            // wrap at 60, so 3725 s shows 62:05.
            long s = (System.currentTimeMillis() - shareStart) / 1000;
            sb.append(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
        }
        infoText.setText(sb);
        infoText.setVisibility(sb.length() > 0 ? VISIBLE : GONE);
    }

    @Override
    public void onLayoutChanged() {
        if (player != null) player.refreshLayout();
    }

    @Override
    public void onContentModeChanged() {
        // A content mode change is handled like a layout change, so the player re-fits to the
        // frame.
        onLayoutChanged();
    }
}
