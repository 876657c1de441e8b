/*
 * Inflates its layout into itself and looks up its three child views once, in the constructor.
 * Device state changes show the panel in portrait and hide it in landscape. The snapshot stays
 * visible until release clears its bitmap, and release also drops the media control reference.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;

/**
 * The portrait panel under the picture: the latest snapshot, the camera's picture layout and the
 * H.265 warning. It hides in landscape.
 */
public class FrameVerticalShowView extends RelativeLayout {
    private MediaControl mediaCtrl;
    private final ImageView snapshotView;
    private final TextView displayModeText;
    private final TextView h265Warn;
    private int displayMode;

    public FrameVerticalShowView(Context context) {
        this(context, null);
    }

    public FrameVerticalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.frame_vertical_show_view_lay, this);
        snapshotView = (ImageView) findViewById(R.id.iv_vertical_snapshot);
        displayModeText = (TextView) findViewById(R.id.tv_vertical_display_mode);
        h265Warn = (TextView) findViewById(R.id.tv_vertical_h265_warn);
    }

    public void setMediaCtrl(MediaControl ctrl) {
        mediaCtrl = ctrl;
    }

    public void onDeviceStateChanged(DeviceStatus status, boolean landscape) {
        setVisibility(landscape ? GONE : VISIBLE);
    }

    public void showSnapshot(String path) {
        if (path == null) return;
        // A file that cannot be decoded gives a null bitmap, which clears the image while the view
        // stays visible.
        snapshotView.setImageBitmap(BitmapFactory.decodeFile(path));
        snapshotView.setVisibility(VISIBLE);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        String[] modes = getResources().getStringArray(R.array.display_modes);
        // An index outside the display_modes array shows an empty label, e.g. -1, or 3 when there
        // are three entries. The raw mode is still stored and returned by getDisplayMode.
        displayModeText.setText(mode >= 0 && mode < modes.length ? modes[mode] : "");
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void showH265Warn() {
        h265Warn.setVisibility(VISIBLE);
    }

    public void hideH265Warn() {
        h265Warn.setVisibility(GONE);
    }

    public void release() {
        snapshotView.setImageBitmap(null);
        mediaCtrl = null;
    }
}
