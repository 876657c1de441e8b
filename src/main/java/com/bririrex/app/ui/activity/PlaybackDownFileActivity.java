/*
 * Plays one camera recording picked from the device's playback list, using a downloaded copy on
 * local storage when one exists and streaming it from the camera otherwise. onCreate builds the
 * views, reads the device and file name from the intent, starts playback, registers SDK and
 * network listeners and then lays out the controls. The prev and next buttons walk the same list
 * through findPlaybackFile. resolvePlayUrl sets isLocal, localPath and duration, and
 * updateControls, the download-rate timer, sharing, editing and deleting all read those fields.
 * The play position is saved in onStop and replayed on resume or when the camera's Wi-Fi
 * reconnects, and the SDK listeners, rate timer and popups are released in unregisterListeners.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.cropfile.CropFileListener;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.viewflow.PlaybackControlView;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * Besides being an activity, it is registered with the device and playback-file services as their
 * listener, and it is the click listener for the H265 warning icon and the more-menu entries.
 */
public class PlaybackDownFileActivity extends AbsActionbarActivity implements View.OnClickListener, DeviceListener {
    private static final String TAG = PlaybackDownFileActivity.class.getSimpleName();
    /** 需要播放的设备 */
    private CameraDevice device;
    /** 回放文件列表 */
    private List<PlaybackFile> playbackFiles;
    /**
     * The file now playing. Prev and next replace it, and it is the anchor name for the next
     * search.
     */
    private PlaybackFile currentFile;
    /** 是否正在裁剪视频 */
    private boolean isCropping;
    /**
     * Set only by resolvePlayUrl. It chooses the title suffix and which buttons updateControls
     * shows, and whether the rate timer runs.
     */
    private boolean isLocal;
    /**
     * Taken from the intent at first, then rebuilt from CropFileInfo on every prev or next. It is
     * handed on to the crop screen.
     */
    private String coverUrl;
    /**
     * Read from the intent. It is cleared the first time next moves to another file, after message
     * 197892 has been sent once.
     */
    private boolean isNewestFile;
    private EventHandler eventHandler;
    private PlaySurfaceView surfaceView;
    private ImageView h265WarnIcon;
    private TextView h265WarnText;
    private MediaCtrlLineLayouter controlView;
    private View controllerView;
    private PopupWindow h265Popup;
    private PopupWindow moreMenuPopup;
    /**
     * Set when the user closes the popup by tapping the icon. showH265Warning then returns early,
     * so the delayed automatic show stays suppressed until the icon opens it again.
     */
    private boolean h265WarnHidden = false;
    /** 是否从后台转到前台 */
    private boolean resumeOnStart;
    private PlaybackControlView controller;
    /**
     * Position taken from the controller in onStop and used by continuePlay as the start point.
     */
    private long playTime;
    /**
     * The previous received-bytes sample and its wall-clock time. Each timer tick measures the new
     * sample against these two.
     */
    private long lastRxBytes;
    private long lastRxTime;
    /**
     * Written on the timer thread and read inside runOnUiThread.
     */
    private String rateText;
    /**
     * Tracks whether the controller shows the paused/completed look. It is set through
     * setPausedState and cleared again on a load click.
     */
    private boolean paused;
    /**
     * Added to libVLC's EventHandler in registerListeners. Message 265 switches the controls into
     * the paused state. The same handler also posts the delayed H265 popup.
     */
    private WeakHandler<PlaybackDownFileActivity> uiHandler = new WeakHandler<PlaybackDownFileActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 265) {
                setPausedState(true);
            }
        }
    };
    /**
     * Duration stored for the local copy, or 0. It is passed to sharing and editing.
     */
    private long duration;
    /**
     * Assigned only when a local copy exists. While streaming it keeps whatever value it held
     * before.
     */
    private String localPath;
    private PlaySurfaceView.PlayClickListener onPlayClickListener = new PlaySurfaceView.PlayClickListener() {

        @Override
        public void onSurfaceClick(View parent, PlaySurfaceView surfaceView) {
            // A surface tap toggles the control overlay and always closes the more menu.
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
            dismissMoreMenu();
        }

        @Override
        public void onPauseClick(View parent, PlaySurfaceView surfaceView) {
            // Only brings the button image in line with the player's state. Playback itself is not
            // changed.
            VideoPlayer player = PlaybackDownFileActivity.this.surfaceView.getMediaPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_pause);
                } else {
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_play);
                }
            }
        }

        @Override
        public void onLoadClick(View parent, PlaySurfaceView surfaceView) {
            VideoPlayer player = PlaybackDownFileActivity.this.surfaceView.getMediaPlayer();
            if (player != null) {
                // While paused, a load is treated as playing, so the pause image shows even before
                // isPlaying reports true.
                if (player.isPlaying() || paused) {
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_pause);
                } else {
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_play);
                }
            }
            // Leaves the paused state directly rather than through setPausedState, because the
            // image has already been chosen above.
            if (paused) {
                paused = false;
                controller.setCompleted(false);
                controller.refresh();
            }
        }
    };
    private com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener wifiListener;
    private VTimer rateTimer;
    private PlaybackControlView.ControlListener videoListener = new PlaybackControlView.ControlListener() {
        @Override
        public void onPlayClick(View v, VVideoView videoView) {
            // Toggles the player and the button image together. If the view was in the paused
            // state, setPausedState(false) below also clears the completed look and shows the
            // pause image.
            VideoPlayer player = surfaceView.getMediaPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_play);
                } else {
                    player.play();
                    controller.setPlayBtnImage(R.drawable.player_sel_slide_pause);
                }
            }
            if (paused) {
                setPausedState(false);
            }
        }

        @Override
        public void onPrevClick(View v, VVideoView videoView) {
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }
            // Direction 4 returns the entry just before currentFile in a freshly fetched list, and
            // null at the start of the list.
            PlaybackFile file = findPlaybackFile(currentFile.name, 4);
            if (file != null) {
                currentFile = file;
                coverUrl = new CropFileInfo(currentFile.name, device).coverUrl;
                // resolvePlayUrl has to run before updateControls, because it sets isLocal, which
                // decides the title and the button set.
                playUrl(resolvePlayUrl(currentFile.name));
                updateControls();
                updateH265Warning();
                setPausedState(false);
            }
            else {
                // Reached when there is no earlier file, or the current name is no longer in the
                // list.
                ToastUtils.show(getString(R.string.playback_video_empty));
            }
        }

        @Override
        public void onBackClick(View v, VVideoView videoView) {
            finish();
        }

        @Override
        public void onNextClick(View v, VVideoView videoView) {
            if (currentFile == null) {
                VLog.v(TAG, "current playback file is null");
                return;
            }
            // Direction 8 returns the entry just after currentFile, and null at the end of the
            // list.
            PlaybackFile file = findPlaybackFile(currentFile.name, 8);
            if (file != null) {
                // Leaving the newest file sends message 197892 for this device once. The flag is
                // then cleared so later next clicks skip this.
                if (isNewestFile) {
                    isNewestFile = false;
                    SdkManager.getInstance().localResService.notifyMessage(197892, device);
                }
                currentFile = file;
                coverUrl = new CropFileInfo(currentFile.name, device).coverUrl;
                playUrl(resolvePlayUrl(currentFile.name));
                updateControls();
                updateH265Warning();
                setPausedState(false);
            }
            else {
                ToastUtils.show(getString(R.string.playback_video_empty));
            }
        }
    };
    private PlaybackControlView.CropListener cropListener = new PlaybackControlView.CropListener() {
        @Override
        public void onCropClick() {
            if (currentFile == null) {
                return;
            }
            // Hands the same device, cover and file name to the crop screen and finishes this one.
            // Finishing makes onStop take the unregisterListeners path.
            isCropping = true;
            Intent it = new Intent(PlaybackDownFileActivity.this, PlaybackCropDownActivity.class);
            it.putExtra("extra_uuid", device.uuid);
            it.putExtra("extra_bssid", device.bssid);
            it.putExtra("key_video_cover_url", coverUrl);
            it.putExtra("key_playback_name", currentFile.name);
            startActivity(it);
            finish();
        }
    };

    private PlaybackControlView.MoreListener moreListener = new PlaybackControlView.MoreListener() {

        @Override
        public void onMoreClick(View v) {
            // The more button toggles the menu popup.
            if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
                dismissMoreMenu();
            } else {
                showMoreMenu();
            }
        }

        @Override
        public void onShareClick(View v) {
            // Shares the local copy as a video URI built from localPath, together with the
            // duration read by resolvePlayUrl.
            ShareHelper.getInstance().share(PlaybackDownFileActivity.this, false, "",
                    Uri.parse(CropFileInfo.getFileUri(localPath)), duration,
                    ShareHelper.TYPE_VIDEO);
        }
    };

    /**
     * direction: 2 - the named file, 4 - the file before it, 8 - the file after it
     */
    private PlaybackFile findPlaybackFile(String targetName, int direction) {
        // The list is fetched again on every call, so prev and next follow the service's current
        // list, not the one read in initFromIntent.
        playbackFiles = SdkManager.getInstance().playbackFileService.getPlaybackFiles(device);
        if (playbackFiles == null || playbackFiles.isEmpty()) {
            return null;
        }
        // Example: for the list [A, B, C] and target B, direction 2 gives B, 4 gives A and 8 gives
        // C. Target A with 4, or C with 8, hits a continue and the loop ends with null. Any other
        // direction value also yields null.
        for (int i = 0; i < playbackFiles.size(); i++) {
            String fileName = playbackFiles.get(i).name;
            if (direction == 2) {
                if (fileName.equals(targetName)) {
                    VLog.v(TAG, "playback file name = " + fileName);
                    return playbackFiles.get(i);
                }
            } else if (direction == 4) {
                if (!fileName.equals(targetName)) continue;
                int index = i - 1;
                if (index < 0) continue;
                VLog.v(TAG, "playback file name = " + fileName);
                return playbackFiles.get(index);
            } else if (direction == 8) {
                if (!fileName.equals(targetName)) continue;
                int index = i + 1;
                if (index >= playbackFiles.size()) continue;
                VLog.v(TAG, "playback file name = " + fileName);
                return playbackFiles.get(index);
            }
        }
        return null;
    }

    private String resolvePlayUrl(String fileName) {
        // A downloaded copy is looked for under PathUtils.getLocalDir(device, 1) with the same
        // file name.
        String filePath = PathUtils.getLocalDir(device, 1) + fileName;
        String url;
        File file = new File(filePath);
        if (file.exists()) {
            isLocal = true;
            localPath = filePath;
            CropFileInfo info = SdkManager.getInstance().localResService.fileInfoStore.findByPath(localPath);
            // With no stored info, duration is reset so no value from a previous file is kept.
            if (info != null) {
                duration = info.duration;
            } else {
                duration = 0;
            }
            url = filePath;
        } else {
            // Streaming leaves localPath and duration untouched and plays the URL the device
            // builds for this name.
            isLocal = false;
            url = device.getPlaybackUrl(fileName);
        }
        return url;
    }

    /**
     * Keeps the paused flag, the controller's completed state and the play button image consistent
     * with each other. True shows the play image and false shows the pause image.
     */
    private void setPausedState(boolean isPaused) {
        if (isPaused) {
            paused = true;
            controller.setCompleted(true);
            controller.setPlayBtnImage(R.drawable.player_sel_slide_play);
        }
        else{
            paused = false;
            controller.setCompleted(false);
            controller.setPlayBtnImage(R.drawable.player_sel_slide_pause);
        }
    }
    /**
     * 设置超级下载，并设置下载监听
     */
    private boolean bindDownloadCallback(final DownloadTask.DownloadCallback callback, boolean isHighlightShow) {
        // Returns false at once, changing nothing, when there is no device or no current device.
        if (device == null || device.getCurrentDevice() == null) {
            return false;
        }

        // Enabling super download runs on a background VRunnable and is not waited for, so the
        // steps below carry on straight away.
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                SdkManager.getInstance().deviceService.setSuperDownloadEnable(device.getCurrentDevice(), true);
            }
        }.start();

        // With isHighlightShow set, the current device's crop helper is stopped. On multi-channel
        // cameras the helper of whichever channel is current is stopped as well.
        if (isHighlightShow) {
            CropVideoHelper helper = SdkManager.getInstance().playbackFileService.getCropHelper(device.getCurrentDevice());
            if (helper != null) {
                helper.stop();
            }
            if (device.isMultiChannel()) {
                if (device.getMainDevice().isCurrentChannel()) {
                    helper = SdkManager.getInstance().playbackFileService.getCropHelper(device);
                } else {
                    helper = SdkManager.getInstance().playbackFileService.getCropHelper(device.getSubDevice());
                }
                if (helper != null) {
                    helper.stop();
                }
            }
        }

        // When the channel is not bound, the task manager is bound to null before the task is
        // looked up.
        if (!device.isChannelBound()) {
            SdkManager.getInstance().localResService.downloadTaskManager.bindDevice(null);
        }
        // The callback goes on the main device's task. With no task the method reports false.
        DownloadTask task = SdkManager.getInstance().localResService.downloadTaskManager.getTask(device.getMainDevice());
        if (task == null) return false;
        task.setCallback(callback);
        //多通道时关闭其它通道监听
        if (device.isMultiChannel()) {
            if (device.getMainDevice().isCurrentChannel()) {
                task = SdkManager.getInstance().localResService.downloadTaskManager.getTask(device);
            } else {
                task = SdkManager.getInstance().localResService.downloadTaskManager.getTask(device.getSubDevice());
            }
            if (task != null) {
                task.setCallback(null);
            }
        }
        return true;
    }

    private void continuePlay() {
        VLog.v(TAG, "continuePlayVideo play time = " + playTime);
        // Replays the URL the surface was last playing from playTime. The player's playAt runs
        // only when a player exists and the URL is not empty, while surfaceView.playVideo is
        // called in both cases.
        String filePath = surfaceView.getPlayingUrl();
        VideoPlayer player = surfaceView.getMediaPlayer();
        if (player != null && !StringUtils.isEmpty(filePath)) {
            player.playAt(filePath, 2, playTime);
        }
        surfaceView.playVideo(filePath, playTime, null);
    }

    private void playUrl(String url) {
        // Always starts the given URL from position 0.
        surfaceView.playVideo(url, 0, null);
    }

    private void initViews() {
        // The controller layout is inflated into controlView, and PlaybackControlView is built
        // around the media player the surface holds at this point. This must come before
        // initFromIntent, which uses surfaceView.
        surfaceView = findViewById(R.id.play_surface_view);
        h265WarnIcon = findViewById(R.id.iv_playback_h265_warn);
        h265WarnText = findViewById(R.id.tv_playback_h265);
        controlView = findViewById(R.id.osd_control_view);
        controllerView = View.inflate(this, R.layout.playback_file_down_controller_layout, null);
        controlView.addView(controllerView);
        controller = new PlaybackControlView(this, surfaceView.getMediaPlayer(), controlView);
        controlView.setSimpleMediaCtrl(controller);
        ScreenUtils.setImmersive(this, true);
    }

    private void initFromIntent() {
        // Reads the same extra keys this activity passes to the crop screen, plus the newest-file
        // flag.
        String uuid = getIntent().getStringExtra("extra_uuid");
        String ssid = getIntent().getStringExtra("extra_bssid");
        String fileName = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");
        isNewestFile = getIntent().getBooleanExtra("key_newest_playback_file", false);
        device = SdkManager.getInstance().deviceService.getDevice(uuid, ssid);
        VLog.v(TAG, "device uuid = " + uuid + ", bssid = " + ssid);
        // finish() does not end onCreate, so registerListeners, updateControls and
        // bindDownloadCallback still run afterwards. That is why they check device or currentFile
        // for null.
        if (device == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }
        playbackFiles = SdkManager.getInstance().playbackFileService.getPlaybackFiles(device);
        if (playbackFiles == null || playbackFiles.isEmpty()) {
            VLog.v(TAG, "device playback file is empty");
            finish();
            return;
        }
        // Direction 2 is an exact name match.
        currentFile = findPlaybackFile(fileName, 2);
        if (currentFile == null) {
            ToastUtils.show(getString(R.string.playback_video_empty));
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }
        // The surface is set for hardware decoding, pausing and no looping before the first URL is
        // played.
        surfaceView.setPlayCacheBtnBackground(R.drawable.device_sel_play_btn);
        surfaceView.setHwDecodeMode(true);
        surfaceView.setSupportPause(true);
        surfaceView.setPlayLoop(false);
        playUrl(resolvePlayUrl(currentFile.name));
    }

    private void registerListeners() {
        surfaceView.setOnPlayClickListener(onPlayClickListener);
        controller.setControlListener(videoListener);
        controller.setCropListener(cropListener);
        controller.setMoreListener(moreListener);
        h265WarnIcon.setOnClickListener(this);

        // libVLC's shared EventHandler delivers player events to uiHandler.
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(uiHandler);
        SdkManager.getInstance().deviceService.registerDeviceListener(this);
        // Subscribes to message 53252, which msgArrival handles.
        SdkManager.getInstance().playbackFileService.registerMsgListener(53252, this);
        // Only the camera-reconnect callback acts: unless the activity is finishing, it resumes
        // from the saved playTime.
        wifiListener = new com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener() {

            @Override
            public void onWifiStateChanged(boolean connected) {
            }

            @Override
            public void onDeviceEvent(DeviceEvent event) {
            }

            @Override
            public void onCameraWifiConnected(CameraDevice camera) {
                if (isFinishing()) {
                    return;
                }
                VLog.v(TAG, "onCameraWifiConnected initData");
                continuePlay();
            }
        };
        SdkManager.getInstance().networkService.wifiHandler.addListener(wifiListener);
        // This only registers when device is already set. In onCreate this method runs after
        // initFromIntent assigns device.
        if (device != null) {
            // Action 0 from the crop-file service sends message 197892 for this device. The
            // listener is keyed by deviceId and removed by the same key.
            CropFileListener fileListener = new CropFileListener() {
                @Override
                public void onCropFileChanged(int action, Object obj) {
                    if (action == 0) {
                        VLog.v(TAG, "notify playback list refresh");
                        // 刷新下列表
                        SdkManager.getInstance().localResService.notifyMessage(197892, device);
                    }
                }
            };
            SdkManager.getInstance().playbackFileService.addCropFileListener(device.deviceId, fileListener);
        }
    }

    private void unregisterListeners() {
        // Undoes registerListeners and also stops the rate timer, destroys the surface, releases
        // the controller and closes both popups. The event handler and timer fields are nulled
        // after release, so a repeat call skips those two.
        SdkManager.getInstance().deviceService.unregisterDeviceListener(this);
        SdkManager.getInstance().networkService.wifiHandler.removeListener(wifiListener);
        SdkManager.getInstance().playbackFileService.unregisterMsgListener(53252, this);
        if (eventHandler != null) {
            eventHandler.removeHandler(uiHandler);
            eventHandler = null;
        }
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
        if (surfaceView != null) {
            surfaceView.destroy();
        }
        if (controller != null) {
            controller.release();
        }
        if (device != null) {
            SdkManager.getInstance().playbackFileService.removeCropFileListener(device.deviceId);
        }
        dismissH265Warning();
        dismissMoreMenu();
    }

    private void updateControls() {
        if (currentFile != null) {
            // The title time comes from the file name. DdsPortUtils parses it and converts it to
            // milliseconds, and TimeUtils formats it as yyyy-MM-dd HH:mm:ss in the playback_title
            // pattern.
            String time = TimeUtils.format(DdsPortUtils.toMillis(DdsPortUtils.parseFileTime(currentFile.name)),
                    "yyyy-MM-dd HH:mm:ss", true);
            controller.setTitle(MessageFormat.format(getString(R.string.playback_title), time, isLocal ? getString(R.string.playback_recycle_video) : getString(R.string.playback_not_download)));
        }
        controller.setTitleVisible(true);
        // A local file shows the more button and hides rate and crop. A streamed file shows rate
        // and crop and hides more.
        controller.setMoreBtnVisibility(isLocal ? View.VISIBLE : View.GONE);
        controller.setRateVisibility(isLocal ? View.GONE : View.VISIBLE);
        controller.setCropBtnVisibility(isLocal ? View.GONE : View.VISIBLE);

        controller.refresh();
        // Called after every visibility change, so the timer starts for streamed files and stops
        // for local ones.
        startRateTimer();
    }

    private void startRateTimer() {
        // Local playback stops any running timer and measures nothing.
        if (isLocal) {
            if (rateTimer != null) {
                rateTimer.cancel();
                rateTimer = null;
            }
            return;
        }
        // An already running timer is kept, so prev and next between streamed files do not restart
        // it.
        if (rateTimer != null) {
            return;
        }
        // Baseline sample, so the first tick has a previous value to measure against.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastRxTime = System.currentTimeMillis();
        rateTimer = new VTimer("rate_timer");
        rateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long totalRxBytes = TrafficStats.getTotalRxBytes();
                long now = System.currentTimeMillis();
                // A previous reading of 0 gives no rate for this tick, but the sample is still
                // stored below.
                if (lastRxBytes != 0) {
                    long dur = now - lastRxTime;
                    // A zero or negative interval falls back to 2000 ms, avoiding a division by
                    // zero.
                    dur = dur <= 0 ? 2000 : dur;
                    // Bytes per second over the interval. Example: 1,048,576 new bytes over 2000
                    // ms gives 1,048,576 * 1000 / 2000 = 524,288, which FileUtils.showFileSize
                    // formats before "/S" is appended.
                    rateText = FileUtils.showFileSize((totalRxBytes - lastRxBytes) * 1000 / dur) + "/S";
                }
                lastRxBytes = totalRxBytes;
                lastRxTime = now;
                // The timer task runs off the UI thread, so the controller is updated through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.setRateText(rateText);
                    }
                });
            }
        }, 500, 2000);
    }

    private void updateH265Warning() {
        // Resets both indicators and any open popup before picking one of the three cases.
        h265WarnIcon.setVisibility(View.GONE);
        h265WarnText.setVisibility(View.GONE);
        dismissH265Warning();
        // Direct mode, isH265File true and h265Setting equal to 1 shows the icon, with the popup
        // following after a delay.
        if (ConnectionManager.currentMode == ConnectionManager.DIRECT_MODE && DdsPortUtils.isH265File(currentFile.name) && device.params.h265Setting == 1) {
            h265WarnIcon.setVisibility(View.VISIBLE);
            // Opens the popup 1000 ms later, and only if the activity is still shown by then.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityShow()) {
                        showH265Warning();
                    }
                }
            }, 1000);
        } else if (ConnectionManager.currentMode == ConnectionManager.DIRECT_MODE && DdsPortUtils.isH265File(currentFile.name) && device.params.h265Setting != 1) {
            h265WarnText.setVisibility(View.VISIBLE);
        } else {
            h265WarnIcon.setVisibility(View.GONE);
            h265WarnText.setVisibility(View.GONE);
            dismissH265Warning();
        }
    }

    private void showH265Warning() {
        dismissH265Warning();
        // Returns once the user has hidden the popup through the icon. The dismiss above runs
        // first either way.
        if (h265WarnHidden) return;
        View popView = View.inflate(this, R.layout.view_h265_warn_layout, null);
        popView.setBackgroundResource(R.drawable.bg_h265_pop);
        TextView setting = popView.findViewById(R.id.tv_h265_setting);
        // The setting link closes the popup and opens the device settings screen at the H265
        // option for this device.
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissH265Warning();
                Intent it = new Intent(PlaybackDownFileActivity.this, DeviceSettingActivity.class);
                it.putExtra("key_setting_h265", true);
                it.putExtra("key_is_from_camera", true);
                it.putExtra("extra_uuid", device.uuid);
                it.putExtra("extra_bssid", device.bssid);
                startActivity(it);
            }
        });
        popView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // measure(0, 0) measures with an unspecified spec, giving the natural size used for the
        // popup width.
        popView.measure(0, 0);
        h265WarnIcon.measure(0, 0);
        h265Popup = new PopupWindow(popView, popView.getMeasuredWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        h265WarnIcon.getLocationOnScreen(location);
        int left = location[0];
        // The popup's right edge lines up with the icon's left edge at the icon's top. Example:
        // icon at x = 900 with a popup 600 wide puts it at x = 300.
        h265Popup.showAtLocation(h265WarnIcon, Gravity.NO_GRAVITY, left - h265Popup.getWidth(), location[1]);
    }

    private void showMoreMenu() {
        View contentView = View.inflate(this, R.layout.player_local_more_menu_layout, null);
        contentView.measure(0, 0);
        int width = contentView.getMeasuredWidth();
        // Natural width and full height, dropped down from the more button.
        moreMenuPopup = new PopupWindow(contentView, width, ViewGroup.LayoutParams.MATCH_PARENT);
        moreMenuPopup.showAsDropDown(controllerView.findViewById(R.id.iv_more_menu));
        contentView.setBackgroundColor(ContextCompat.getColor(this, R.color.comm_transparent_00));
        // All entries route to onClick. A tap on the root outside the entries just closes the
        // menu.
        contentView.findViewById(R.id.more_menu_filter_layout).setOnClickListener(this);
        contentView.findViewById(R.id.more_menu_report_layout).setOnClickListener(this);
        contentView.findViewById(R.id.more_menu_delete_layout).setOnClickListener(this);
        contentView.findViewById(R.id.root).setOnClickListener(this);
    }

    private void dismissMoreMenu() {
        // The field is nulled after dismissing, so the toggle in onMoreClick sees the menu as
        // closed.
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
            moreMenuPopup = null;
        }
    }

    private void dismissH265Warning() {
        // The popup is nulled after dismissing, so onClick's isShowing check treats the next tap
        // as an open.
        if (h265Popup != null && h265Popup.isShowing()) {
            h265Popup.dismiss();
            h265Popup = null;
        }
    }

    private void startEditVideo() {
        // Records an edit-video statistic, then hands the local path and duration to the editor as
        // one-element arrays.
        SdkManager.getInstance().statisticService.addCount(
                new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_VIDEO));
        Intent it = new Intent(this, ShareVideoCropActivity.class);
        it.putExtra("all_res_list", new String[]{localPath});
        it.putExtra("all_duration_list", new long[]{duration});
        it.putExtra("is_from_playback", true);
        startActivity(it);
    }

    private void reportVideo() {

    }

    private void confirmDelete() {
        String path = localPath.replace("file://", "");
        final ConfirmDialog dialog= DialogFactory.createConfirmDialog(this, getString(R.string.delete_video_confirm));
        dialog.highlightConfirm = true;
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On success it sends message 197892 for this device and closes the player. On
                // failure it only shows a toast.
                if (SdkManager.getInstance().localResService.deleteFile(path)) {
                    ToastUtils.showRes(R.string.album_msg_all_file_deleted);
                    SdkManager.getInstance().localResService.notifyMessage(197892, device);
                    finish();
                } else {
                    ToastUtils.showRes(R.string.comm_file_del_failed);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // True only when a device is set and its connectType is 1.
        return device != null && device.connectType == 1;
    }

    @Override
    public void onDeviceDisconnected(CameraDevice camera) {
        if (isFinishing()) {
            return;
        }
        // UUIDs are compared ignoring case. A disconnect of any other camera is ignored.
        if (device != null && camera.uuid.equalsIgnoreCase(device.uuid)) {
            ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), camera.getDisplayName()));
            finish();
        }
    }

    @Override
    public void onDeviceStateChanged(CameraDevice camera) {

    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        // Stores the new h265Setting from the Integer payload. The next updateH265Warning, for
        // example in onResume or on prev or next, uses it.
        if (msgId == 53252) {
            VLog.v(TAG, "receive notify h265 setting = " + obj);
            device.params.h265Setting = (Integer) obj;
        }
        // Always returns false, whatever the message id.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Tapping the icon toggles the popup and records the choice in h265WarnHidden, so a close
        // also blocks the delayed automatic show.
        if (v.getId() == R.id.iv_playback_h265_warn) {
            if (h265Popup != null && h265Popup.isShowing()) {
                h265WarnHidden = true;
                dismissH265Warning();
            } else {
                h265WarnHidden = false;
                showH265Warning();
            }
        } else if (v.getId() == R.id.more_menu_filter_layout) {
            dismissMoreMenu();
            startEditVideo();
        } else if (v.getId() == R.id.more_menu_report_layout) {
            dismissMoreMenu();
            reportVideo();
        } else if (v.getId() == R.id.more_menu_delete_layout) {
            dismissMoreMenu();
            confirmDelete();
        } else if (v.getId() == R.id.root) {
            dismissMoreMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views first, then intent data and the first playUrl, then listeners once
        // device is set, and controls last so they read the isLocal chosen by resolvePlayUrl.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_down_file);
        getSupportActionBar().hide();
        initViews();
        initFromIntent();
        registerListeners();
        updateControls();
        // Called with no callback and no highlight, so only super download, the channel binding
        // and clearing of task callbacks take effect.
        bindDownloadCallback(null, false);
    }

    @Override
    protected void onDestroy() {
        unregisterListeners();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The H265 state is rebuilt on every resume, picking up a setting changed through
        // msgArrival.
        updateH265Warning();
        // Only a return from the background replays from the position saved in onStop, and the
        // flag is cleared so that happens once.
        if (resumeOnStart) {
            resumeOnStart = false;
            continuePlay();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A finishing activity releases everything here. Otherwise it marks the resume and saves
        // the current play position.
        if (isFinishing()) {
            unregisterListeners();
        } else {
            resumeOnStart = true;
            playTime = controller.getCurrentTime();
            VLog.v(TAG, "on Stop save current play time = " + playTime);
        }
    }
}
