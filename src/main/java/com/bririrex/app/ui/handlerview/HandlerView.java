/*
 * Finds or creates a CropVideoView and a crop button inside downLayout, and registers itself with
 * the video view so the view can report back. bindViews must run before play and isPlayEnabled,
 * which return nothing useful without a device. play picks the recording file that covers the
 * requested second and starts the view at the matching offset. loading stays true until
 * onRenderingStarted. paused is set only by pause and cleared by onResume or a new play. Full
 * screen is toggled by a long press on the video.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.widget.CropVideoView;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.util.List;

/**
 * Plays the camera recording at a chosen time inside the crop screen's download area, through a
 * CropVideoView, and tells the screen its state: loading (until the first frame), playing, paused
 * or caching. A tap on the picture toggles full screen, which hides the screen's bars.
 */
public class HandlerView {
    private static final String TAG = "HandlerView";
    private final Activity activity;
    private final View downLayout;
    private CropVideoView videoView;
    /** Crops the played part; enabled once the stream is cached. */
    public View cropButton;
    private CameraDevice device;
    /**
     * Empty until bindViews, so a full-screen toggle before then changes only the flag.
     */
    private View[] bars = new View[0];
    private int videoWidth, videoHeight;
    private boolean loading, paused, fullScreen, smallStream;
    /**
     * The URL last passed to setPlayingFile; isCaching reads it.
     */
    private String playingUrl;
    private long playingSize;

    public HandlerView(View downLayout, Activity activity) {
        this.activity = activity;
        this.downLayout = downLayout;
        // Only a CropVideoView under this id is used. Otherwise a new one is inserted at index 0,
        // so it is drawn beneath the layout's other children.
        View found = downLayout.findViewById(R.id.crop_video_view);
        if (found instanceof CropVideoView) {
            videoView = (CropVideoView) found;
        } else if (downLayout instanceof ViewGroup) {
            videoView = new CropVideoView(activity);
            ((ViewGroup) downLayout).addView(videoView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        cropButton = downLayout.findViewById(R.id.crop_video_btn);
        // The fallback button is appended after the layout's existing children.
        if (cropButton == null && downLayout instanceof ViewGroup) {
            Button b = new Button(activity);
            b.setText(R.string.ctrl_crop);
            ((ViewGroup) downLayout).addView(b, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cropButton = b;
        }
        if (videoView != null) {
            // Hands this handler to the video view so it can report back to it.
            videoView.setCropVideoDownHanler(this);
            // Returning true consumes the long press, so no ordinary click follows it.
            videoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setFullScreen(!fullScreen);
                    return true;
                }
            });
        }
    }

    public void bindViews(CameraDevice device, TextView title, View back, TimeCropSeekBar seekBar,
                          View timeLayout, View flowOut, View coverage) {
        this.device = device;
        if (videoView != null) videoView.setcurrentDev(device);
        // Any of these may be null; setFullScreen skips the null ones.
        bars = new View[]{title, back, seekBar, timeLayout, flowOut, coverage};
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        ViewGroup.LayoutParams lp = downLayout.getLayoutParams();
        // Only the height is applied to the layout; a height of 0 or less leaves it unchanged
        // while still being stored.
        if (lp != null && height > 0) {
            lp.height = height;
            downLayout.setLayoutParams(lp);
        }
    }

    public void setSmallStream(boolean small) {
        smallStream = small;
    }

    /** Plays the recording that holds dateSec (seconds since the epoch) from that moment. */
    public void play(long dateSec) {
        if (device == null || videoView == null) return;
        List<PlaybackFile> files = SdkManager.getInstance().playbackManager.getPlaybackFiles(device.getDevice());
        PlaybackFile hit = null;
        for (PlaybackFile f : files) {
            // Each file covers the span from startTime up to, but not including, the larger of
            // endTime and startTime+1, and the first matching file in list order wins. A file
            // running from 100 to 160 holds 159 but not 160. One with endTime 100 still holds
            // second 100.
            if (f.startTime <= dateSec && dateSec < Math.max(f.endTime, f.startTime + 1)) {
                hit = f;
                break;
            }
        }
        if (hit == null) {
            VLog.v(TAG, "no recording at " + dateSec);
            return;
        }
        try {
            String url = device.getDevice().getPlaybackUrl(hit.filePath);
            // loading is set before playVideo, so the state reads as loading until the first frame
            // arrives.
            loading = true;
            paused = false;
            downLayout.setVisibility(View.VISIBLE);
            // The offset within the file in ms; for example, second 130 in a file that starts at
            // 100 gives 30000.
            videoView.playVideo(url, (dateSec - hit.startTime) * 1000L, null);
            setPlayingFile(url, hit.fileSize);
        } catch (Exception e) {
            VLog.e(TAG, e);
            loading = false;
        }
    }

    public void setPlayingFile(String url, long size) {
        playingUrl = url;
        playingSize = size;
    }

    public void pause() {
        // Marks paused only when something was really playing, so onResume never restarts a stream
        // that was stopped some other way.
        if (videoView != null && videoView.player != null && videoView.player.isPlaying()) {
            videoView.player.pause();
            paused = true;
        }
    }

    public boolean isPlaying() {
        return videoView != null && videoView.player != null && videoView.player.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isLoading() {
        return loading;
    }

    public void cancelLoading() {
        loading = false;
        if (videoView != null) videoView.stop();
        downLayout.setVisibility(View.GONE);
    }

    /** Playing from the camera through the proxy, before the whole file is cached. */
    public boolean isCaching() {
        // A path without an http prefix never counts as caching, whatever the view's cacheReady
        // says.
        return videoView != null && !videoView.cacheReady && playingUrl != null && playingUrl.startsWith("http");
    }

    /** A recording can be played: the camera is connected. */
    public boolean isPlayEnabled() {
        return device != null && device.isConnected();
    }

    public void onRenderingStarted() {
        loading = false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    private void setFullScreen(boolean full) {
        fullScreen = full;
        // Full screen hides the bound bars; leaving it shows them again.
        for (View v : bars) {
            if (v != null) v.setVisibility(full ? View.GONE : View.VISIBLE);
        }
    }

    public void onResume() {
        // Resumes only what pause paused, then clears the flag so a second resume does nothing.
        if (paused && videoView != null && videoView.player != null) {
            videoView.player.resume();
            paused = false;
        }
    }

    public void onStop(boolean finishing) {
        pause();
        // When the activity is not finishing, the paused stream is kept and onResume continues it.
        if (finishing) release();
    }

    public void release() {
        if (videoView != null) videoView.release();
        loading = false;
    }
}
