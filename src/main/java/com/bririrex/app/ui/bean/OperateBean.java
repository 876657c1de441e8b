package com.bririrex.app.ui.bean;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.player.ActivityTracker;
import com.bririrex.app.ui.widget.VVideoView;

/**
 * What a video view plays and how its buttons act: the source, its cover, the sport data, the
 * play range, the audio track and mute. A view of the share screens plays in place through the
 * tracker; a screen without a view (an alarm) opens the network player on videoUrl.
 */
public class OperateBean {

    /** The player of one video view. */
    public static class PlayerHelper {
        private final VideoPlayer player;

        public PlayerHelper(VideoPlayer player) {
            this.player = player;
        }

        public VideoPlayer getPlayer() {
            return player;
        }

        /** The position in ms. */
        public long getProgress() {
            return player == null ? 0 : player.getCurrentPosition();
        }

        public void seekTo(long ms) {
            if (player != null) player.seekTo((int) ms);
        }
    }

    private final Activity activity;
    public PlayerHelper playerHelper;
    public String videoSource;
    public String videoUrl;
    public String thumbUrl;
    public String coverPath;
    public String sportDataPath;
    public Object sportParams;
    public boolean stopResetCover;
    public int resolution;
    public long duration;
    public long rangeStart = 0;
    public long rangeEnd = -1;
    public String audioPath;
    public boolean mute;
    public boolean supportSport;

    public OperateBean(Activity activity) {
        this.activity = activity;
    }

    public void setSupportSport(boolean support) {
        supportSport = support;
    }

    public void setAudioPath(String path) {
        audioPath = path;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** Plays the view's source in place, or opens the network player on videoUrl. */
    public void play(View v, VVideoView videoView) {
        if (videoView != null) {
            ActivityTracker.getInstance().play(videoView, videoSource, rangeStart, rangeEnd);
            return;
        }
        if (videoUrl == null) return;
        Intent intent = new Intent(activity, NetworkPlayerActivity.class);
        intent.putExtra("extra_video_URL", videoUrl);
        intent.putExtra("extra_video_cover_URL", thumbUrl);
        activity.startActivity(intent);
    }

    /** Play or pause. */
    public void onPlayClick(View v, VVideoView videoView) {
        if (playerHelper != null && playerHelper.getPlayer() != null && playerHelper.getPlayer().isPlaying()) {
            ActivityTracker.getInstance().pause(videoView, true);
        } else {
            play(v, videoView);
        }
    }

    /** A tap on the picture shows or hides the view's controls. */
    public void onSurfaceClick(View v, VVideoView videoView) {
        if (videoView == null) return;
        if (videoView.isOsdVisible()) videoView.hideOsd();
        else videoView.showOsd();
    }

    /** Full screen turns the screen sideways. */
    public void onFullClick(View v, VVideoView videoView) {
        if (videoView == null) return;
        videoView.fullScreen = !videoView.fullScreen;
        activity.setRequestedOrientation(videoView.fullScreen
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
