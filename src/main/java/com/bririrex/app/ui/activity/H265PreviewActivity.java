/*
 * Previews a local video in a 16:9 box whose width is the screen's shorter edge, with a seek bar
 * and current and total time labels. onCreate sizes the views, starts playback, registers the
 * handler with the player's EventHandler and then calls updateProgress, which re-posts message 2
 * to itself to keep the labels moving. Message 265, delivered through that registration, stops the
 * loop until the user taps the surface view's load control. onStop records that playback must be
 * rebuilt, and onResume restarts it at the last recorded position. Player and handler are released
 * in onDestroy, or earlier in onStop when the activity is finishing.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.util.statusbar.StatusBarUtil;
import com.bririrex.app.ui.widget.PlaySurfaceView;

import org.videolan.libvlc.EventHandler;

/**
 * Plays the fixed file "h265.mp4" under PathUtils.MEDIA_DIR once, without looping. A seek bar and two time
 * labels are refreshed by message 2 about once a second.
 */
public class H265PreviewActivity extends com.bririrex.app.ui.activity.AbsActionbarActivity {
    private static final String            TAG = H265PreviewActivity.class.getSimpleName();
    private String videoPath;
    private PlaySurfaceView     playSurfaceView;
    private TextView            currentTimeView, totalTimeView;
    private SeekBar             seekBar;
    /**
     * resumeNeeded links onStop to onResume; seeking stops updateProgress from re-posting while
     * the thumb is dragged; mediaReady is set by message 265 and cleared by onLoadClick.
     */
    private boolean             resumeNeeded      = false, seeking = false, mediaReady = false;
    /**
     * Both are in milliseconds, because formatTime divides by 1000. totalDuration is read from the
     * player lazily while it is still zero or less. currentPlayTime is the last position
     * updateProgress showed, and onResume restarts from it.
     */
    private long                totalDuration , currentPlayTime;
    private EventHandler eventHandler;

    /**
     * The same handler receives its own timer message 2 and, once bindListeners adds it to the
     * EventHandler, the player's messages such as 265.
     */
    private WeakHandler<H265PreviewActivity> handler = new WeakHandler<H265PreviewActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2://定时刷新播放进度
                    updateProgress();
                    break;
                // Cancels the pending tick and pins the seek bar and total label to the full
                // duration; after this only onLoadClick restarts the loop.
                case 265:
                    mediaReady = true;
                    handler.removeMessages(2);
                    seekBar.setProgress((int) totalDuration);
                    totalTimeView.setText(formatTime(totalDuration));
                    break;
            }
        }
    };

    /**
     * Minutes wrap at 60, so hours are dropped, and a negative time is shown by its magnitude.
     * Example: 3725000 ms gives 3725 s, which is second 5 and minute 62 % 60 = 2, so "02:05".
     */
    private String formatTime(long time) {
        time = Math.abs(time);
        long totalSeconds = time / 1000;
        int second = (int) (totalSeconds % 60);
        int minute = (int) ((totalSeconds / 60) % 60);
        return String.format("%02d:%02d", minute, second);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h265_preview);
        getSupportActionBar().setTitle(R.string.h265_preview_title);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,android.R.color.black));
        StatusBarUtil.setColor(this, getResources().getColor(android.R.color.black));
        // The file name is appended directly, so MEDIA_DIR has to end with a path separator.
        videoPath = PathUtils.MEDIA_DIR+"h265.mp4";
        initViews();
        startPlayback();
        bindListeners();
        updateProgress();
    }

    private void initViews() {
        playSurfaceView = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeView = (TextView) findViewById(R.id.tv_h265_current_time);
        totalTimeView = (TextView) findViewById(R.id.tv_h265_total_time);
        seekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        RelativeLayout surfaceLayout = (RelativeLayout) findViewById(R.id.rl_surface_layout);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 1080x1920 screen in either orientation the width is 1080 and the height is
        // 1080*9/16 = 607, with integer division dropping the fraction.
        int screenWidth = Math.min(dm.widthPixels,dm.heightPixels);
        int screenHeight = screenWidth*9/16;
        //以屏幕最小边为宽度,按16:9算出高度
        RelativeLayout.LayoutParams playLayout = (RelativeLayout.LayoutParams) playSurfaceView.getLayoutParams();
        LinearLayout.LayoutParams surfaceLayoutParams = (LinearLayout.LayoutParams) surfaceLayout.getLayoutParams();
        playLayout.height = screenHeight;
        playLayout.width = screenWidth;
        // Only the container's height is changed; its width stays as the layout set it.
        surfaceLayoutParams.height = screenHeight;
        playSurfaceView.setLayoutParams(playLayout);
        surfaceLayout.setLayoutParams(surfaceLayoutParams);
        // The surface view is also told the final size directly, besides getting its layout
        // params.
        playSurfaceView.setSurfaceViewSize(playLayout.width,playLayout.height);
    }

    private void startPlayback() {
        // Uses hardware decoding, allows pausing, plays once, and starts from position 0 with no
        // extra options.
        playSurfaceView.setHwDecodeMode(true);
        playSurfaceView.setSupportPause(true);
        playSurfaceView.setPlayLoop(false);
        playSurfaceView.playVideo(videoPath, 0L, null);
    }

    private void bindListeners() {
        playSurfaceView.setOnPlayClickListener(playClickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // EventHandler is a shared instance, so the handler must be removed again in
        // releaseResources or it would keep receiving events.
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(handler);
        findViewById(R.id.btn_open_h265).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToSettings();
            }
        });
    }

    /**
     * Called from onStop when finishing and again from onDestroy. The null check on eventHandler
     * makes the removal happen once, while handler.release and destroy run on each call.
     */
    private void releaseResources() {
        if (eventHandler != null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
        if (handler != null) {
            handler.release();
        }
        if (playSurfaceView != null) {
            playSurfaceView.destroy();
        }
    }

    private void returnToSettings() {
        // The caller only sees this through onActivityResult, as RESULT_CANCELED carrying the
        // boolean extra key_open_h265.
        Intent intent = new Intent(this, SettingDeviceAdvancedFragment.class);
        intent.putExtra("key_open_h265",true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    private PlaySurfaceView.PlayClickListener playClickListener = new PlaySurfaceView.PlayClickListener() {
        @Override
        public void onPauseClick(View view, PlaySurfaceView psView) {

        }

        @Override
        public void onLoadClick(View view, PlaySurfaceView psView) {
            // Has an effect only after message 265; clearing the flag means later taps do nothing
            // until 265 arrives again.
            if (mediaReady) {
                mediaReady = false;
                updateProgress();
            }
        }

        @Override
        public void onSurfaceClick(View view, PlaySurfaceView psView) {

        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            VLog.v(TAG, "onProgressChanged");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStartTrackingTouch");
            // A tick that is already posted still runs once, but its updateProgress call will not
            // schedule another while the flag is set.
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStopTrackingTouch");
            seeking = false;
            // The seek bar's max is the duration in milliseconds, so its progress is passed
            // straight to seekTo. Playback is resumed if it had stopped, and the loop restarts
            // once the flag is cleared.
            VideoPlayer player = playSurfaceView.getMediaPlayer();
            if (player != null) {
                player.seekTo((long) seekBar.getProgress());
                if (!player.isPlaying()) {
                    player.play();
                }
            }
            updateProgress();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds playback at currentPlayTime after onStop. initPlay is called only when both a
        // player and a non-empty URL exist, then playVideo and an immediate message 2 restart
        // playback and the refresh loop.
        if (resumeNeeded) {
            VLog.v(TAG, "on Resume current play time = " + currentPlayTime);
            resumeNeeded = false;
            String videoUrl = playSurfaceView.getPlayingUrl();
            VideoPlayer player = playSurfaceView.getMediaPlayer();
            if (player != null && !StringUtils.isEmpty(videoUrl)) {
                player.initPlay(videoUrl,2,currentPlayTime);
            }
            playSurfaceView.playVideo(videoUrl, currentPlayTime, null);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on every stop, not only when finishing, so any return to the screen restarts
        // playback.
        resumeNeeded = true;
        VLog.v(TAG, "on Stop save current play time = "+currentPlayTime);
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any pending tick so only one refresh loop exists, fills in the duration once, clamps
     * the position, updates the views and re-posts in 1000 ms unless the user is seeking.
     * getMediaPlayer must return a player here, because it is used without a check.
     */
    private void updateProgress() {
        handler.removeMessages(2);
        VideoPlayer player = playSurfaceView.getMediaPlayer();
        
        if (totalDuration <= 0) {
            totalDuration = player.getDuration();
            seekBar.setMax((int) totalDuration);
            totalTimeView.setText(formatTime(totalDuration));
        }
        long time = player.getCurrentPosition();
        // Example: with duration 60000 and a reported position of 61000, the time becomes
        // getDuration() = 60000 and the label shows "01:00".
        if (time >= totalDuration) {
            time = player.getDuration();
        }
        currentPlayTime = time;
        seekBar.setProgress((int) time);
        currentTimeView.setText(formatTime(time));
        if (!seeking) {
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }


}
