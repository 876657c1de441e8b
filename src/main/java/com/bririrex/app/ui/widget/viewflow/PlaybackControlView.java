/*
 * Replaces the buttons of the base control bar with back, previous, play, next, crop, more and
 * share, followed by a white rate text in the same row. Each button forwards its click to one of
 * three listeners, passing null for the video view, while the base class keeps the layout, the
 * hide timer and the paused flag.
 */
package com.bririrex.app.ui.widget.viewflow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.widget.VVideoView;

/**
 * The control bar of the camera's recording list player: back, previous, play, next, crop, more
 * and share, a title and the download rate.
 */
public class PlaybackControlView extends SimpleMediaCtrl {

    public interface ControlListener {
        void onPlayClick(View v, VVideoView videoView);

        void onPrevClick(View v, VVideoView videoView);

        void onBackClick(View v, VVideoView videoView);

        void onNextClick(View v, VVideoView videoView);
    }

    public interface CropListener {
        void onCropClick();
    }

    public interface MoreListener {
        void onMoreClick(View v);

        void onShareClick(View v);
    }

    private ControlListener listener;
    private CropListener cropListener;
    private MoreListener moreListener;
    /**
     * These fields have no initializers because buildButtons runs inside the super constructor and
     * sets them there; an initializer would reset them once super returns.
     */
    private ImageButton playButton, cropButton, moreButton;
    private TextView rateText;
    private boolean completed;

    public PlaybackControlView(Activity activity, VideoPlayer player, ViewGroup layer) {
        super(activity, player, layer);
    }

    @Override
    protected void buildButtons() {
        // Overriding this replaces the base buttons, so the base play/pause, download, snapshot,
        // more and filter fields stay null and the base setters for them do nothing on this bar.
        addButton(R.drawable.b_ui_state_off, R.string.comm_btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackClick(v, null);
            }
        });
        addButton(R.drawable.pull_point_left, R.string.ctrl_prev, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPrevClick(v, null);
            }
        });
        playButton = addButton(R.drawable.player_sel_slide_pause, R.string.ctrl_play_pause, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPlayClick(v, null);
                // Showing again restarts the hide timer after a play toggle.
                show();
            }
        });
        addButton(R.drawable.pull_point_right, R.string.ctrl_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNextClick(v, null);
            }
        });
        cropButton = addButton(R.drawable.b_ui_state_on, R.string.ctrl_crop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropListener != null) cropListener.onCropClick();
            }
        });
        moreButton = addButton(R.drawable.b_ui_state_off, R.string.ctrl_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreListener != null) moreListener.onMoreClick(v);
            }
        });
        addButton(R.drawable.player_sel_share_nor, R.string.ctrl_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreListener != null) moreListener.onShareClick(v);
            }
        });
        rateText = new TextView(activity);
        rateText.setTextColor(0xFFFFFFFF);
        // It is a child of the button row, so the base setControlsEnabled also enables or disables
        // it.
        buttons.addView(rateText);
    }

    /**
     * Takes this class's own ControlListener, an overload beside the base one; none of these
     * buttons calls the base listener.
     */
    public void setControlListener(ControlListener l) {
        listener = l;
    }

    public void setCropListener(CropListener l) {
        cropListener = l;
    }

    public void setMoreListener(MoreListener l) {
        moreListener = l;
    }

    public void setPlayBtnImage(int resId) {
        playButton.setImageResource(resId);
    }

    /** Playback reached the end; the bar stays up. */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        // A paused bar makes the pending auto-hide skip hiding, and show() restarts that timer;
        // setting false does not hide the bar.
        setPaused(completed);
        if (completed) show();
    }

    public void setCropBtnVisibility(int visibility) {
        cropButton.setVisibility(visibility);
    }

    public void setMoreBtnVisibility(int visibility) {
        moreButton.setVisibility(visibility);
    }

    public void setRateText(String text) {
        rateText.setText(text);
    }

    public void setRateVisibility(int visibility) {
        rateText.setVisibility(visibility);
    }

    public long getCurrentTime() {
        // Returns 0 once the base has released its player.
        return getCurrentPosition();
    }
}
