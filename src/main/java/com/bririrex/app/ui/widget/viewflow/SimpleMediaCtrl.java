/*
 * Builds a translucent control panel in code inside the given layer: a hidden title line above one
 * row of equal-width icon buttons, each forwarding its click to one of three optional listeners
 * with a null video view. A main-thread handler hides the panel AUTO_HIDE_MS after the latest
 * show() or updateView(), unless the paused flag is set when that timer fires. The constructor
 * calls the overridable buildButtons() last, so a subclass can replace the row's contents;
 * release() cancels the timer and drops the player.
 */
package com.bririrex.app.ui.widget.viewflow;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.widget.VVideoView;

/**
 * The control bar of one played-back file: close, previous, play/pause, next, download, snapshot,
 * and for a local file more and filter. It is built in code inside the given layer and hides
 * itself a few seconds after it shows.
 */
public class SimpleMediaCtrl {

    public interface ControlListener {
        void onCloseClick(View v, VVideoView videoView);

        void onPlayPauseClick(View v, VVideoView videoView);

        void onPrevClick(View v, VVideoView videoView);

        void onNextClick(View v, VVideoView videoView);
    }

    public interface MenuListener {
        void onMoreClick(View view);

        void onFilterClick(View view);
    }

    public interface PlaybackActionListener {
        void onDownloadClick();

        void onSnapClick();
    }

    protected static final long AUTO_HIDE_MS = 5000;
    protected final Activity activity;
    protected VideoPlayer player;
    protected final LinearLayout bar;
    protected final TextView titleView;
    protected final LinearLayout buttons;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true although no hide is scheduled, so the panel stays visible until show() or
     * updateView() first starts the timer.
     */
    protected boolean showing = true;
    protected boolean paused;
    private ControlListener controlListener;
    private MenuListener menuListener;
    private PlaybackActionListener actionListener;
    /**
     * These stay null when a subclass builds its own row, which is why their setters check for
     * null.
     */
    private ImageButton playPause, download, snap, more, filter;
    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            // A paused panel is left up, and nothing reschedules this run, so it stays until the
            // next show(), updateView() or hide().
            if (!paused) hide();
        }
    };

    public SimpleMediaCtrl(Activity activity, VideoPlayer player, ViewGroup layer) {
        this.activity = activity;
        this.player = player;
        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        // Alpha 0x80 makes the black behind the title and buttons half transparent.
        bar.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setVisibility(View.GONE);
        bar.addView(titleView);
        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        bar.addView(buttons);
        layer.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called last so that bar and buttons already exist; a subclass override runs before that
        // subclass's own field initializers.
        buildButtons();
    }

    protected ImageButton addButton(int icon, int label, View.OnClickListener l) {
        ImageButton b = new ImageButton(activity);
        b.setImageResource(icon);
        // The label string serves only as the content description for accessibility services; the
        // button shows just its icon.
        b.setContentDescription(activity.getString(label));
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnClickListener(l);
        // Zero width with weight 1 splits the row evenly among visible children; a GONE button
        // takes no share.
        buttons.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    /** The buttons of this bar; subclasses build their own. */
    protected void buildButtons() {
        addButton(R.drawable.b_ui_state_off, R.string.comm_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) controlListener.onCloseClick(v, null);
            }
        });
        addButton(R.drawable.pull_point_left, R.string.ctrl_prev, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) controlListener.onPrevClick(v, null);
            }
        });
        playPause = addButton(R.drawable.player_sel_slide_pause, R.string.ctrl_play_pause, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) controlListener.onPlayPauseClick(v, null);
                // Restarts the hide timer so the panel stays up for a full interval after the tap.
                show();
            }
        });
        addButton(R.drawable.pull_point_right, R.string.ctrl_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) controlListener.onNextClick(v, null);
            }
        });
        download = addButton(R.drawable.nav_download_nor, R.string.ctrl_download, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onDownloadClick();
            }
        });
        snap = addButton(R.drawable.b_ui_state_on, R.string.ctrl_snapshot, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) actionListener.onSnapClick();
            }
        });
        more = addButton(R.drawable.b_ui_state_off, R.string.ctrl_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) menuListener.onMoreClick(v);
            }
        });
        filter = addButton(R.drawable.menu_video_filter_able, R.string.ctrl_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) menuListener.onFilterClick(v);
            }
        });
    }

    public void setControlListener(ControlListener l) {
        controlListener = l;
    }

    public void setMenuListener(MenuListener l) {
        menuListener = l;
    }

    public void setActionListener(PlaybackActionListener l) {
        actionListener = l;
    }

    public void setPlayPauseIcon(int resId) {
        if (playPause != null) playPause.setImageResource(resId);
    }

    public void setPaused(boolean paused) {
        // The flag is read only when the timer fires; setting it neither shows the panel nor
        // restarts the timer.
        this.paused = paused;
    }

    public void setControlsEnabled(boolean enabled) {
        // Walks every child of the button row, not only the ImageButtons that addButton created.
        for (int i = 0; i < buttons.getChildCount(); i++) buttons.getChildAt(i).setEnabled(enabled);
    }

    public void setDownloadVisibility(int visibility) {
        if (download != null) download.setVisibility(visibility);
        if (snap != null) snap.setVisibility(visibility);
    }

    public void setLocalMenuVisibility(int visibility) {
        if (more != null) more.setVisibility(visibility);
        if (filter != null) filter.setVisibility(visibility);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Redraws the bar for the current state and restarts its hide timer. */
    public void updateView() {
        bar.invalidate();
        // A hidden panel is only redrawn; its timer is not restarted and updating does not bring
        // it back.
        if (showing) scheduleHide();
    }

    public void refresh() {
        updateView();
    }

    public long getCurrentPosition() {
        // Returns 0 when there is no player, which includes every call after release().
        return player == null ? 0 : player.getCurrentPosition();
    }

    public void show() {
        showing = true;
        bar.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    public void hide() {
        handler.removeCallbacks(autoHide);
        showing = false;
        bar.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return showing;
    }

    protected void scheduleHide() {
        handler.removeCallbacks(autoHide);
        // Removing the old run first keeps at most one pending, so the panel hides 5000 ms after
        // the latest call rather than the first.
        handler.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    public void release() {
        // A null token removes every pending run and message of this handler, so the auto-hide
        // cannot fire after release; the bar itself stays in the layer.
        handler.removeCallbacksAndMessages(null);
        player = null;
    }
}
