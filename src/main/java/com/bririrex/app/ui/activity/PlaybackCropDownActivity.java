/*
 * Downloads one camera playback video through the proxy player while it plays, lets the user stop
 * early and keep the part fetched so far as a cropped clip, saves the result into the device file
 * store, then replays the local file with share, report and delete actions. onCreate runs
 * initViews, bindListeners (which creates downloadListener) and initData, in that order, because
 * initData ends in startDownloadFile and needs both the views and the listener. startDownloadFile
 * either plays at once or waits for the bound DownloadTask to report through downloadCallback. A
 * self-repeating handler message refreshes progress every second and can trigger the save on its
 * own. The state field is shared by the UI thread, the proxy callbacks and the save thread, and
 * release hands the device's background downloads and crop helpers back when the screen goes away.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.config.Hosts;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.util.ActivityHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ProgressDialog;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.videolan.libvlc.EventHandler;

/**
 * 回放裁剪下载activity
 */
public class PlaybackCropDownActivity extends AbsActionbarActivity implements View.OnClickListener, DeviceListener {

    private final static String TAG = PlaybackCropDownActivity.class.getSimpleName();

    /**
     * totalSize comes from the proxy's onStart and downloadedSize from onProgress.
     * lastDownloadedSize is the downloadedSize snapshot taken at the end of each one-second poll.
     * cachedDuration is the first non-zero player duration read while downloading.
     */
    private long totalSize, downloadedSize, lastDownloadedSize, cachedDuration = 0;

    /**
     * downSeconds is the number of seconds of video covered by the downloaded bytes, recomputed
     * each poll. hideCounter drives the on/off blinking of the downloading light.
     */
    private int downSeconds, hideCounter;
    /**
     * playTime is the last playback position in ms recorded by syncSeekBar. fileSize holds the
     * saved clip's duration in ms, from VideoFrameUtils.getDuration or, when that is zero or less,
     * from the player.
     */
    private long playTime, fileSize;
    private String localPath, coverUrl;

    /**
     * Set in onStop and consumed in onResume to restart local playback at playTime; only acted on
     * once state is 8.
     */
    private boolean pausedByStop;
    /**
     * Makes release idempotent, since both onStop (when finishing) and onDestroy call it.
     */
    private boolean released;
    // 2 downloading, 4 error, 8 downloaded
    private int state = 2;
    /**
     * Set only by the finish button; makes onDownloadFinished name the file after downSeconds, and
     * cleared after that one use.
     */
    private boolean cropRequested;
    /**
     * Created by saveCropVideo and dismissed on the main thread once the saved file has been
     * renamed and recorded.
     */
    private ProgressDialog saveDialog;
    /**
     * Consecutive one-second polls with download progress at 98% or more; any lower reading resets
     * it to 0.
     */
    private int highProgressCount = 0;
    // download progress stayed at or above 98%
    private boolean highSpeedFlag = false;
    // 计数下载为零
    private int zeroCount = 0;
    /**
     * True after 10 consecutive polls in which downloadedSize did not grow.
     */
    private boolean stalledFlag = false;
    /**
     * True while the user drags the seek bar; syncSeekBar then stops rescheduling itself so the
     * thumb is not pulled back.
     */
    private boolean seekTracking;
    /**
     * Makes sure the two stall/progress detectors post message 128 (auto-save) at most once.
     */
    private boolean finishNotified;

    /**
     * All timers and player events go through this handler. Codes 64, 32, 16, 128 and 515 are
     * posted by this class itself. The other codes are never sent here and arrive through the
     * EventHandler registration made in bindListeners.
     */
    private WeakHandler<PlaybackCropDownActivity> handler = new WeakHandler<PlaybackCropDownActivity>(this) {

        @Override
        public void handleMessage(Message msg) {

            // Once an error set state to 4, the next message of any kind, such as the one-second
            // poll, closes the screen.
            if (state == 4) {
                finish();
                return;
            }

            switch (msg.what) {
                case 260:
                case 274:
                    // After the download, these events start the 500 ms seek bar sync loop. While
                    // downloading, the first one records the duration and, in DDS playback, later
                    // ones pause the player.
                    if (state == 8) handler.sendEmptyMessage(64);
                    if (state != 8) {
                        if (cachedDuration == 0)
                            cachedDuration = playSurface.getMediaPlayer().getDuration();
                        else if (isDdsPlayback()) playSurface.getMediaPlayer().pause();
                    }
                    // Only 274 also schedules a cover redraw 200 ms later through 515.
                    if (msg.what == 274) handler.sendEmptyMessageDelayed(515, 200);
                    break;
                case 265:
                    // Stops the sync loop; when downloaded, the seek bar and time label are pinned
                    // to the clip's end (fileSize, in ms, shown in seconds).
                    handler.removeMessages(64);
                    if (state == 8) {
                        timeSeekBar.setProgress((int) (fileSize / 1000));
                        currentTimeText.setText(formatDuration(fileSize));
                    }
                    break;
                case 261:
                    if (state == 8) handler.removeMessages(64);
                    break;
                case 64:
                    syncSeekBar();
                    break;
                case 32:
                    refreshDownloadProgress();
                    break;
                case 16:
                    finishDownloadButton.setEnabled(true);
                    finishDownloadButton.setClickable(true);
                    finishDownloadButton.setBackgroundResource(R.drawable.playback_finish_download_sel);
                    break;
                case 128:
                    saveCropVideo();
                    break;
                case 515:
                    showCover(coverUrl, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Attached to the device's background DownloadTask by bindDownload. Proxy playback, which also
     * performs the download, starts only once that task reports its stop is complete, after a 100
     * ms pause.
     */
    private DownloadTask.DownloadCallback downloadCallback = new DownloadTask.DownloadCallback() {

        @Override
        public void onVideoDownloadStop() {
            VLog.v(TAG, "onVideoDownloadStop");
        }

        @Override
        public void onImageDownloadStop() {
            VLog.v(TAG, "onImageDownloadStop");
        }

        @Override
        public void onDownloadStopComplete() {
            VLog.v(TAG, "onDownloadStopComplete");
            VThreadUtil.sleep(100);
            startPlayback(getDownloadUrl(playbackFile.name), downloadListener);
        }

    };

    private ProxyDownload.ProxyDownListener downloadListener;

    /**
     * The seek bar counts whole seconds, so on release the position is multiplied by 1000 before
     * seeking in ms. A paused player is started again, and the sync loop restarts after 500 ms.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStartTrackingTouch");
            seekTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            VLog.v(TAG, "onStopTrackingTouch");
            seekTracking = false;
            VideoPlayer player = playSurface.getMediaPlayer();
            if (player != null) {
                player.seekTo((long) (seekBar.getProgress() * 1000));
                if (!player.isPlaying()) player.start();
                handler.sendEmptyMessageDelayed(64, 500);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    private CameraDevice deviceInfo;
    private PlaybackFile playbackFile;

    private EventHandler eventHandler;

    private TextView titleText, downloadProgressText, downloadSpeedText, finishDownTipsText, cancelButton;
    private TextView finishDownloadButton, shareMenuButton, reportMenuButton, deleteMenuButton, currentTimeText, totalTimeText;

    private ImageView downloadingLight;
    private ProgressBar downloadProgressBar;
    private View h265SettingLayout, downloadedMenu;
    private TextView h265SettingText;
    private PlaySurfaceView playSurface;
    private SeekBar timeSeekBar;

    /**
     * Watches ACTION_CLOSE_SYSTEM_DIALOGS for the "homekey" reason. Before the download is saved
     * (state not 8) the screen closes. Afterwards only playback and the seek bar sync are stopped,
     * and onResume restarts them.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    Log.v(TAG, "homeReceiver on down ok");
                    if (state != 8) {
                        finish();
                    } else {
                        if (playSurface != null) {
                            playSurface.stop();
                            handler.removeMessages(64);
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the camera-side URL for a playback file name from the resolved device.
     */
    private String getDownloadUrl(String fileName) {
        return deviceInfo.buildDownloadUrl(fileName);
    }

    /**
     * Names a cropped clip by swapping the last numeric '_' token of the base name for playTime.
     * One trailing non-numeric token is dropped first. Example with playTime 12: base "A_100_B"
     * loses "B", then "100" becomes "12", giving "A_12" plus "." and the extension. Base
     * "A_100_200" gives "A_100_12". HD names are first converted with DdsPortUtils.toStandardName
     * and get "_H" before the extension. With no '_' or no numeric token, the original file name
     * is returned unchanged.
     */
    public static String getCropVideoTargetName(String fileName, long playTime) {
        VLog.v(TAG, "getCropVideoTargetName input:" + fileName);
        boolean highquality = false;
        String hqfileName = FileUtils.getFileName(fileName);
        if (DdsPortUtils.isHd(hqfileName)) {
            hqfileName = DdsPortUtils.toStandardName(hqfileName);
            highquality = true;
        }
        // 截取文件名
        String baseName = FileUtils.getUrlFileName(hqfileName);// 去掉.后缀的字符串
        int lastIndex = baseName.lastIndexOf("_");
        if (lastIndex == -1) return FileUtils.getFileName(fileName);
        String lastToken = baseName.substring(lastIndex + 1);
        if (!StringUtils.isNumbers(lastToken)) {
            baseName = baseName.substring(0, lastIndex);
        }
        lastIndex = baseName.lastIndexOf("_");
        if (lastIndex == -1) return FileUtils.getFileName(fileName);
        String lastChars = baseName.substring(lastIndex + 1);
        String startChars = baseName.substring(0, lastIndex);
        if (!StringUtils.isNumbers(lastChars)) return FileUtils.getFileName(fileName);
        if (highquality) {
            return startChars + "_" + playTime + "_H." + FileUtils.getFileExtension(fileName);
        }
        return startChars + "_" + playTime + "." + FileUtils.getFileExtension(fileName);
    }


    /**
     * Called once per poll with the download percentage. Ten readings of 98 or more in a row set
     * highSpeedFlag and restart the count. If stalledFlag is already set, the auto-save message
     * 128 is posted once.
     */
    private void updateSpeedState(int progress) {
        if (progress >= 98) {
            highProgressCount++;
            if (highProgressCount >= 10) {
                highProgressCount = 0; // 重置计数防止多次比较
                highSpeedFlag = true;
                if (stalledFlag && !finishNotified) {
                    finishNotified = true;
                    handler.sendEmptyMessage(128);
                }
            }
        } else {
            highSpeedFlag = false;
            highProgressCount = 0;
        }
    }

    /**
     * diff is the bytes gained since the previous poll. Ten polls of zero or less set stalledFlag.
     * zeroCount keeps counting, so every later stalled poll also zeroes highProgressCount. This
     * runs after updateSpeedState in each poll, so once a stall is established the high-progress
     * count cannot climb back to 10. Message 128 then comes from this branch only if highSpeedFlag
     * was already set.
     */
    private void updateStallState(long diff) {
        if (diff <= 0) {
            zeroCount++;
            if (zeroCount >= 10) { // 计数10也就是10秒,判断下载停止
                highProgressCount = 0;
                stalledFlag = true;
                if (highSpeedFlag && !finishNotified) {
                    finishNotified = true;
                    handler.sendEmptyMessage(128);
                }
            }
        } else {
            stalledFlag = false;
            zeroCount = 0;
        }
    }

    /**
     * DDS playback that is still downloading starts from the beginning with pause disabled. Every
     * other case honours startTime and allows pausing.
     */
    private void startPlayback(String url, long startTime, ProxyDownload.ProxyDownListener listener) {
        if (isDdsPlayback() && state == 2) {
            playSurface.setSupportPause(false);
            playSurface.playVideo(url, listener);
        } else {
            playSurface.setSupportPause(true);
            playSurface.playVideo(url, startTime, listener);
        }
    }

    /**
     * Starts at position 0.
     */
    private void startPlayback(String url, ProxyDownload.ProxyDownListener listener) {
        startPlayback(url, 0, listener);
    }

    /**
     * Called from the proxy's onFinish while state is 2. It does nothing if the temporary local
     * file is gone. The rename, the duration probe and the file store update run on a new thread,
     * and only the final UI switch is posted to the main thread.
     */
    private void onDownloadFinished(String filePath, String localPath) {
        File downFile = new File(localPath);
        if (!downFile.exists()) return;
        SdkManager.getInstance().statisticManager.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
        new Thread(new VRunnable("onFinishDown---save") {

            @Override
            public void vrun() {
                try {
                    String targetName = FileUtils.getFileName(filePath);
                    if (cropRequested) {
                        // Uses the seconds actually downloaded, so the saved name reflects the
                        // cropped length.
                        targetName = getCropVideoTargetName(filePath, downSeconds);
                    }
                    // 请求crp只进行一次
                    cropRequested = false;
                    CropFileInfo cloudFile = new CropFileInfo(targetName, deviceInfo);
                    File dstFile = new File(cloudFile.filePath);
                    // Up to three retries 200 ms apart, four attempts in total, before the save is
                    // treated as failed.
                    boolean result = new File(localPath).renameTo(dstFile);
                    int retryCount = 0;
                    while (!result && retryCount < 3) {
                        VThreadUtil.sleep(200);
                        result = new File(localPath).renameTo(dstFile);
                        retryCount++;
                    }
                    if (result) {
                        // 计算视频时长,更新数据库
                        fileSize = VideoFrameUtils.getDuration(cloudFile.filePath);
                        cloudFile.downloaded = true;
                        cloudFile.fileSize = fileSize;
                        // The qualified name sets the field. The bare localPath in this method is
                        // the parameter pointing at the temporary download.
                        PlaybackCropDownActivity.this.localPath = cloudFile.filePath;
                        // Set on the worker thread before the UI post. From here on, onFinish,
                        // onDeviceDisconnected and the home key take their downloaded-state paths.
                        state = 8;

                        // The record is added when the store has no entry for this path, otherwise
                        // overwritten.
                        if (SdkManager.getInstance().deviceManager.fileStore.getFile(cloudFile.filePath) == null)
                            SdkManager.getInstance().deviceManager.fileStore.add(cloudFile);
                        else
                            SdkManager.getInstance().deviceManager.fileStore.update(cloudFile);

                        // 刷新数据库，统一更新
                        SdkManager.getInstance().deviceManager.fileStore.rescan(new String[]{cloudFile.filePath});
                        SdkManager.getInstance().deviceManager.notifyChange(197892, deviceInfo);
                        // Dialog and view changes must happen on the main thread, so they are
                        // posted to the SDK's main handler.
                        SdkManager.getInstance().mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (saveDialog != null && saveDialog.isShowing()) {
                                    saveDialog.dismiss();
                                    saveDialog = null;
                                }
                                showDownloadedState();
                            }
                        });
                        VLog.v(TAG, "download local url = " + PlaybackCropDownActivity.this.localPath);
                    } else {
                        VLog.v(TAG, "file copy failed");
                        // The handler finishes the activity on its next message. An exception
                        // thrown anywhere above is only printed and leaves state unchanged.
                        state = 4;
                        ToastUtils.show(R.string.play_live_crop_down_video_error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Formats ms as mm:ss. Minutes wrap at 60, so hours are dropped: 3,725,000 ms is 3725 s, shown
     * as "02:05". Negative input is shown as its absolute value.
     */
    private String formatDuration(long duration) {
        duration = Math.abs(duration);
        duration /= 1000;
        int secs = (int) (duration % 60);
        int minutes = (int) (duration / 60 % 60);
        return String.format("%02d:%02d", minutes, secs);
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_download_cancel);
        titleText = (TextView) findViewById(R.id.tv_download_title);
        h265SettingLayout = findViewById(R.id.ll_h265_setting);
        h265SettingText = (TextView) findViewById(R.id.tv_h265_setting);
        playSurface = (PlaySurfaceView) findViewById(R.id.play_surface_view);
        currentTimeText = (TextView) findViewById(R.id.tv_down_current_time);
        downloadProgressBar = (ProgressBar) findViewById(R.id.down_progress);
        timeSeekBar = (SeekBar) findViewById(R.id.time_seek_bar);
        totalTimeText = (TextView) findViewById(R.id.tv_down_total_time);
        downloadingLight = (ImageView) findViewById(R.id.iv_downloading_light);
        downloadProgressText = (TextView) findViewById(R.id.tv_down_progress);
        downloadSpeedText = (TextView) findViewById(R.id.tv_down_speed);
        finishDownloadButton = (TextView) findViewById(R.id.btn_finish_download);
        finishDownTipsText = (TextView) findViewById(R.id.tv_finish_down_tips);
        downloadedMenu = findViewById(R.id.ll_downloaded_menu);
        shareMenuButton = (TextView) findViewById(R.id.btn_share_menu);
        reportMenuButton = (TextView) findViewById(R.id.btn_report_menu);
        deleteMenuButton = (TextView) findViewById(R.id.btn_delete_menu);

        // The video box uses the shorter screen side as width with a 16:9 height. For example, a
        // 1080×2340 screen gives 1080 wide and 1080*9/16 = 607 px high (integer division).
        DisplayMetrics widthMetric = getResources().getDisplayMetrics();
        int minSize = Math.min(widthMetric.widthPixels, widthMetric.heightPixels);
        int videoHeight = minSize * 9 / 16;
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) playSurface.getLayoutParams();
        linearParams.height = videoHeight;
        linearParams.width = minSize;
        linearParams.gravity = Gravity.CENTER;
        playSurface.setLayoutParams(linearParams);

        ScreenUtils.setImmersive(this, true);
    }

    /**
     * Reads the device and file identifiers from the intent extras. It closes the screen when the
     * device is unknown, offline, or has no playback file with that exact name. Otherwise it
     * prepares the player and begins the download.
     */
    private void initData() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        String name = getIntent().getStringExtra("key_playback_name");
        coverUrl = getIntent().getStringExtra("key_video_cover_url");

        deviceInfo = SdkManager.getInstance().deviceService.getDevice(uuid, bssid);
        VLog.v(TAG, "device uuid = " + uuid + ", bssid = " + bssid);
        if (deviceInfo == null) {
            VLog.v(TAG, "device is null");
            finish();
            return;
        }

        if (!deviceInfo.online) {
            ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), deviceInfo.getDisplayName()));
            finish();
            return;
        }
        playbackFile = findPlaybackFile(name);
        if (playbackFile == null) {
            VLog.v(TAG, "playback file is null");
            finish();
            return;
        }
        // 判断裁剪文件长度
        File cropFile = new File(PathUtils.getDownloadDir(deviceInfo, 1) + name);
        if (cropFile.exists() && cropFile.length() < 1000) {
            VLog.v(TAG, "the crop video file length small " + cropFile.length() + ", delete file = " + cropFile.delete());
        }
        if (isDdsPlayback()) {
            playSurface.setCacheWaitLayout(false);
            titleText.setText(getString(R.string.playback_crop_down_title));
        }
        // The finish button stays disabled until checkDownloadReady sees at least 5 seconds
        // downloaded.
        finishDownloadButton.setEnabled(false);
        finishDownloadButton.setClickable(false);
        playSurface.setHwDecodeMode(true);
        playSurface.setPlayLoop(false);
        startDownloadFile();
    }

    private void bindListeners() {
        h265SettingText.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishDownloadButton.setOnClickListener(this);
        shareMenuButton.setOnClickListener(this);
        reportMenuButton.setOnClickListener(this);
        deleteMenuButton.setOnClickListener(this);
        timeSeekBar.setOnSeekBarChangeListener(seekListener);
        // This registration is what delivers the player event codes handled in the handler;
        // release removes it.
        eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(handler);
        SdkManager.getInstance().deviceService.addListener(this);
        // Message 53252 is delivered to msgArrival.
        SdkManager.getInstance().deviceDownloadMgr.addMessageListener(53252, this);

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Always registered here in onCreate, which is what lets onDestroy unregister it without a
        // check.
        registerReceiver(homeReceiver, homeFilter);

        // Receives the proxy download's progress and completion. Its fields are read by the
        // one-second poll, not pushed to the views directly.
        downloadListener = new ProxyDownload.ProxyDownListener() {

            @Override
            public void onDownError(String url) {
                VLog.v(TAG, "onDownError = " + url);
                // Only marks the error; the handler closes the screen on its next message.
                state = 4;
                ToastUtils.show(R.string.play_live_crop_down_video_error);
            }

            @Override
            public void onStart(String url, long size) {
                VLog.v(TAG, "onStart = " + size + " " + url);
                totalSize = size;
            }

            @Override
            public void onStop(String url) {
            }

            @Override
            public void onFinish(String url, String localPath, boolean cached) {
                VLog.v(TAG, "onFinish = " + url);
                // Saving happens only while still downloading, so a finish arriving after a save
                // or an exit confirmation is ignored.
                if (state == 2) {
                    onDownloadFinished(url, localPath);
                }
            }

            @Override
            public void onProgress(String url, long progress) {
                downloadedSize = progress;
                // For devices needing header skip, the first 5242880 bytes (5 MiB) are not
                // counted. For example, 6,000,000 of a 20,000,000-byte total reads as 757,120, and
                // anything up to 5242880 reads as 0. Values at or above the total are left for the
                // clamp below.
                if (deviceInfo != null && DeviceUtils.needsHeaderSkip(deviceInfo)) {
                    if (downloadedSize <= 5242880) downloadedSize = 0;
                    if (downloadedSize < totalSize && downloadedSize > 5242880) downloadedSize -= 5242880;
                }
                // Clamps to the total and switches to the downloaded state.
                if (downloadedSize > totalSize) {
                    downloadedSize = totalSize;
                    state = 8;
                }
            }

        };
    }

    /**
     * Undoes everything bindListeners and bindDownload set up, except the home receiver, which
     * onDestroy unregisters.
     */
    private void release() {
        if (released) return;
        released = true;
        SdkManager.getInstance().deviceService.removeListener((DeviceListener) this);
        SdkManager.getInstance().deviceDownloadMgr.removeMessageListener(53252, this);
        if (eventHandler != null) {
            eventHandler.removeHandler(handler);
            eventHandler = null;
        }
        if (playSurface != null) playSurface.destroy();
        if (handler != null) handler.release();
        restoreDownload();
    }

    /**
     * Reverses bindDownload. It turns super download off on a worker, detaches the callback from
     * the device's task and resumes it when autoRestart is set. Dual-channel devices also resume
     * the other channel's task; single-channel devices call restartTask(null), with any exception
     * only logged. Finally the crop helpers for the base device and, on dual-channel devices, the
     * other channel are started again.
     */
    private void restoreDownload() {
        if (deviceInfo == null || deviceInfo.getBaseDevice() == null) return;
        new VRunnable("setSuperDownloadEnable") {

            @Override
            public void vrun() {
                SdkManager.getInstance().deviceService.setSuperDownloadEnable(deviceInfo.getBaseDevice(), false);
            }
        }.start();
        DownloadTask task = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo.getBaseDevice());
        if (task != null) {
            task.clearCallback();
            if (deviceInfo.getBaseDevice().autoRestart) {
                task.resume();
                if (deviceInfo.isDualChannel()) {
                    if (deviceInfo.getBaseDevice().isMainChannel()) {
                        DownloadTask preivewTask = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo);
                        if (preivewTask != null) preivewTask.resume();
                    } else {
                        DownloadTask preivewTask = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo.getOtherChannel());
                        if (preivewTask != null) preivewTask.resume();
                    }
                } else {
                    VLog.i(TAG, "deviceDownloadMgr==null restart all");
                    try {
                        SdkManager.getInstance().deviceManager.downloadManager.restartTask(null);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }
        }

        // This runs even when no DownloadTask exists, since only a missing device or base device
        // returns early.
        CropVideoHelper cropHelper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo.getBaseDevice());
        if (cropHelper != null) cropHelper.start(deviceInfo.getBaseDevice());
        if (deviceInfo.isDualChannel()) {
            CropVideoHelper otherCropHelper;
            CameraDevice otherDevice;
            if (deviceInfo.getBaseDevice().isMainChannel()) {
                otherCropHelper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo);
                otherDevice = deviceInfo;
            } else {
                otherCropHelper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo.getOtherChannel());
                otherDevice = deviceInfo.getOtherChannel();
            }
            if (otherCropHelper != null) otherCropHelper.start(otherDevice);
        }

    }

    /**
     * Keeps exactly one poll pending by removing any queued 32 before scheduling the next one a
     * second later. The order matters. updateDurationText computes downSeconds before
     * checkDownloadReady reads it, and updateSpeedText needs lastDownloadedSize from the previous
     * poll, so the snapshot is taken last.
     */
    private void refreshDownloadProgress() {
        handler.removeMessages(32);
        handler.sendEmptyMessageDelayed(32, 1000);
        updateProgressBars();
        updateDurationText();
        updateSpeedText();
        updateTimeText();
        updateLightBlink();
        checkDownloadReady();
        lastDownloadedSize = downloadedSize;
    }

    private void updateProgressBars() {
        VideoPlayer player = playSurface.getMediaPlayer();
        // Example: 3,000,000 of 10,000,000 bytes gives 30. The secondary bar shows the download
        // and the primary bar the play position, both as percentages.
        float downRate = (float) downloadedSize / totalSize;
        long currentTime = player.getCurrentPosition();
        long duration = player.getDuration();
        int downProgress = (int) (downRate * 100);
        int playProgress = (int) (((float) currentTime / duration) * 100);

        downloadProgressBar.setSecondaryProgress(downProgress);
        downloadProgressBar.setProgress(playProgress);
        VLog.v(TAG, "download progress = " + downProgress + ", current play progress = " + playProgress);
        // Feeds the auto-save detector with this poll's percentage.
        updateSpeedState(downProgress);
    }

    private void updateLightBlink() {
        // hideCounter goes 0 to 1 (hide, reset to -1), then -1 to 0 (show), so the light toggles
        // every poll.
        hideCounter++;
        if (hideCounter >= 1) {
            downloadingLight.setVisibility(View.INVISIBLE);
            hideCounter = -1;
        } else {
            downloadingLight.setVisibility(View.VISIBLE);
        }
    }

    private void updateDurationText() {
        VideoPlayer player = playSurface.getMediaPlayer();
        if (cachedDuration == 0) cachedDuration = player.getDuration();
        // Example: 2,500,000 of 10,000,000 bytes with a 60,000 ms duration gives 15 s, shown as
        // "00:15".
        downSeconds = (int) (((float) downloadedSize / totalSize) * cachedDuration / 1000);
        String downDuration = formatDuration(downSeconds * 1000);
        downloadProgressText.setText(MessageFormat.format(getString(R.string.playback_download_duration), downDuration));
    }

    private void updateSpeedText() {
        // Polls are one second apart, so the byte difference is a per-second rate.
        String speedStr = FileUtils.showFileSize(downloadedSize - lastDownloadedSize) + "/S";
        downloadSpeedText.setText(speedStr);
        // The same difference feeds the stall detector.
        updateStallState(downloadedSize - lastDownloadedSize);//下载卡顿判断
    }

    private void updateTimeText() {
        VideoPlayer player = playSurface.getMediaPlayer();
        // DDS playback that is still downloading shows 00:00 as the current time, and the total
        // only once a duration has been cached.
        if (isDdsPlayback() && state == 2) {
            currentTimeText.setText(formatDuration(0));
            if (player != null && cachedDuration != 0) {
                totalTimeText.setText(formatDuration(cachedDuration));
                VLog.v(TAG, "updateDownloadingTime:" + formatDuration(player.getDuration()));
            }
        } else {
            if (player != null) {
                currentTimeText.setText(formatDuration(player.getCurrentPosition()));
                totalTimeText.setText(formatDuration(player.getDuration()));
            }
        }
    }

    private void checkDownloadReady() {
        // Posts 16 only while the button is still both disabled and unclickable, so it fires once
        // after downSeconds reaches 5.
        if (downSeconds >= 5 && !finishDownloadButton.isEnabled() && !finishDownloadButton.isClickable()) {
            VLog.v(TAG, "downTimeLength = " + downSeconds + ", button is clickable");
            handler.sendEmptyMessage(16);
        }
    }

    private void syncSeekBar() {
        // Removing queued 64s first keeps a single sync loop even when several callers post it.
        handler.removeMessages(64);
        VideoPlayer player = playSurface.getMediaPlayer();
        // fileSize is read from the player lazily when no saved duration is known, and sets the
        // seek bar range in seconds.
        if (fileSize <= 0) {
            fileSize = player.getDuration();
            timeSeekBar.setMax((int) (fileSize / 1000));
            totalTimeText.setText(formatDuration(fileSize));
        }
        playTime = player.getCurrentPosition();
        // Caps the position at the clip length so the thumb never passes the end.
        playTime = playTime < fileSize ? playTime : fileSize;
        timeSeekBar.setProgress((int) (playTime / 1000));
        currentTimeText.setText(formatDuration(playTime));
        // Reschedules every 500 ms unless a drag is in progress; onStopTrackingTouch restarts it.
        if (!seekTracking) handler.sendEmptyMessageDelayed(64, 500);
    }

    /**
     * Sets the seek bar range from fileSize (ms shown as seconds) and rewinds the display to
     * 00:00.
     */
    private void resetSeekBar() {
        timeSeekBar.setMax((int) (fileSize / 1000));
        timeSeekBar.setProgress(0);
        currentTimeText.setText(formatDuration(0));
        totalTimeText.setText(formatDuration(fileSize));
    }

    /**
     * Acts only once downloaded. In DDS playback the H.265 setting link is shown when the device's
     * h265Setting is 1 and hidden otherwise, and outside DDS it is left as it is.
     */
    private void updateViewVisibility() {
        if (state == 8) {
            playSurface.setCacheWaitLayout(true);
            playSurface.setSupportPause(true);
            titleText.setVisibility(View.GONE);
        }
        if (isDdsPlayback() && deviceInfo.params.h265Setting != 1 && state == 8) {
            h265SettingLayout.setVisibility(View.GONE);
        } else if (isDdsPlayback() && deviceInfo.params.h265Setting == 1 && state == 8) {
            h265SettingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs playbackFile to be set. True only for an HD-named file while the connection manager is
     * in DDS mode.
     */
    private boolean isDdsPlayback() {
        return DdsPortUtils.isHd(playbackFile.name) && ConnectionManager.currentMode == ConnectionManager.DDS_MODE;
    }

    /**
     * With storage unavailable it only shows a hint and returns before the poll starts, so no
     * download or progress updates run. If bindDownload finds no task to take over, playback
     * starts immediately; otherwise it starts from downloadCallback.
     */
    private void startDownloadFile() {
        if (!SdkManager.getInstance().storageManager.storage.isAvailable()) {
            ToastUtils.showLong(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        SdkManager.getInstance().statisticManager.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_START));
        if (!bindDownload(downloadCallback, true)) {
            startPlayback(getDownloadUrl(playbackFile.name), downloadListener);
        }
        handler.sendEmptyMessage(32);
    }

    /**
     * Ends the download-phase loops (16 and 32), starts the seek bar sync after a second, and
     * swaps the download widgets for the seek bar and menu. It then plays the saved local file
     * with no proxy listener.
     */
    private void showDownloadedState() {
        handler.removeMessages(16);
        handler.removeMessages(32);
        handler.sendEmptyMessageDelayed(64, 1000);
        downloadingLight.setVisibility(View.GONE);
        downloadProgressText.setVisibility(View.GONE);
        downloadSpeedText.setVisibility(View.GONE);
        finishDownloadButton.setVisibility(View.GONE);
        finishDownTipsText.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.GONE);
        timeSeekBar.setVisibility(View.VISIBLE);
        downloadedMenu.setVisibility(View.VISIBLE);
        resetSeekBar();
        updateViewVisibility();
        cancelButton.setText(getString(R.string.comm_close));
        showCover(coverUrl, false);
        // localPath now points at the renamed file in the file store.
        startPlayback(localPath, null);
    }

    /**
     * Reached from the finish button (with cropRequested set) or from the auto-save message 128
     * (leaving cropRequested as it is). It asks the surface to stop downloading at downSeconds
     * converted to ms. The saving itself happens in onDownloadFinished when onFinish arrives while
     * state is 2.
     */
    private void saveCropVideo() {
        if (saveDialog == null) {
            saveDialog = ProgressDialog.create(this, getString(R.string.play_live_save_crop_video));
            saveDialog.setTimeout(60);
        }
        try {
            SdkManager.getInstance().statisticManager.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DOWNLOAD_VIDEO_END));
            playSurface.stopDownFile(downSeconds * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void confirmExit() {
        // Once the clip is in the file store, there is nothing to lose and the screen closes
        // without asking.
        if (SdkManager.getInstance().deviceManager.fileStore.getFile(localPath) != null) {
            finish();
            return;
        }
        final ConfirmDialog dialog = DialogFactory.createConfirm(this, getString(R.string.play_live_file_exit_down));

        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting state to 8 before finishing makes a late onFinish skip saving and makes
                // onDeviceDisconnected ignore the device.
                state = 8;
                dialog.dismiss();
                finish();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    /**
     * Stops playback before handing the local file URL and the clip duration (fileSize) to the
     * share helper.
     */
    private void shareVideo() {
        SdkManager.getInstance().statisticManager.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_SHARE_NUM));
        playSurface.stop();
        ShareHelper.getInstance().share(this, false, "", Uri.parse(CropFileInfo.toFileUrl(localPath)), fileSize, ShareHelper.shareType);
    }

    private void reportVideo() {
        // Small-stream files are refused with a toast before playback is stopped.
        if (CropFileInfo.isSmallStream(localPath)) {
            ToastUtils.show(R.string.report_select_video_is_smallstream);
            return;
        }
        playSurface.stop();
        // onReportDone is called whatever the allow result is.
        ShareHelper.checkAccess(PlaybackCropDownActivity.this, new ActivityHelper.ResultCallback() {

            @Override
            public void onResult(boolean allow) {
                onReportDone();
            }
        });
    }

    private void onReportDone() {
    }

    private void deleteVideo() {
        final String path = localPath.replace("file://", "");
        final ConfirmDialog deldlg = DialogFactory.createConfirm(this, getString(R.string.delete_video_confirm));
        deldlg.cancelable = true;
        deldlg.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deldlg.dismiss();
                playSurface.stop();
                // Share and report are made unclickable during the delete and re-enabled only if
                // it fails.
                shareMenuButton.setClickable(false);
                reportMenuButton.setClickable(false);
                if (SdkManager.getInstance().deviceManager.deleteFile(path)) {
                    ToastUtils.showLong(R.string.album_msg_all_file_deleted);
                    SdkManager.getInstance().deviceManager.notifyChange(197892, deviceInfo);
                    finish();
                } else {
                    shareMenuButton.setClickable(true);
                    reportMenuButton.setClickable(true);
                    ToastUtils.showLong(R.string.comm_file_del_failed);
                }
            }
        });
        deldlg.show();
    }

    private void showCover(String url, boolean always) {
        if (StringUtils.isEmpty(url)) return;
        if (always || !isDdsPlayback() || state == 8) {
            String realThumbUrl = url;
            if (!new File(url).exists()) {
                realThumbUrl = "http://" + Hosts.camera(deviceInfo.host) + "/" + FileUtils.getFileNameNoEx(playbackFile.name) + "_T.jpg";
            }
            playSurface.setPlaybackCover(realThumbUrl, always);
            VLog.v(TAG, "cover path = " + url + "\nreal path = " + realThumbUrl);
        }
    }

    /**
     * Hands the device's background DownloadTask to this screen. It enables super download on a
     * worker thread and, when needStop is set, stops the crop helpers of this and, on dual-channel
     * devices, the other channel. Tasks are reset if downloading is disabled. The callback goes on
     * the base device's task, and the other channel's task is left with none. It returns false
     * when there is no device key or no base task, and the caller then starts playback itself.
     */
    private boolean bindDownload(DownloadTask.DownloadCallback callback, boolean needStop) {
        if (deviceInfo == null || deviceInfo.getDeviceKey() == null) return false;
        new VRunnable("setSuperDownloadEnable") {

            @Override
            public void vrun() {
                SdkManager.getInstance().deviceService.setSuperDownloadEnable(deviceInfo.getDeviceKey(), true);
            }
        }.start();
        if (needStop) {
            CropVideoHelper helper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo.getDeviceKey());
            if (helper != null) helper.stop();
            if (deviceInfo.isDualChannel()) {
                if (deviceInfo.getBaseDevice().isMainChannel()) {
                    helper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo);
                } else {
                    helper = SdkManager.getInstance().deviceDownloadMgr.getCropHelper(deviceInfo.getOtherChannel());
                }
                if (helper != null) helper.stop();
            }
        }
        if (!deviceInfo.isDownloadEnabled()) {
            SdkManager.getInstance().deviceManager.downloadManager.resetTask(null);
        }
        DownloadTask task = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo.getBaseDevice());
        if (task != null) task.setCallback(callback);
        else return false;
        if (deviceInfo.isDualChannel()) {
            if (deviceInfo.getBaseDevice().isMainChannel()) {
                task = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo);
            } else {
                task = SdkManager.getInstance().deviceManager.downloadManager.getTask(deviceInfo.getOtherChannel());
            }
            if (task != null) task.setCallback(null);
        }

        return true;
    }

    /**
     * Exact, case-sensitive name match over the device's playback list. It returns null for a
     * missing or empty list or no match.
     */
    private PlaybackFile findPlaybackFile(String name) {
        List<PlaybackFile> downloadedList = SdkManager.getInstance().deviceDownloadMgr.getPlaybackFiles(deviceInfo);
        if (downloadedList == null || downloadedList.isEmpty()) return null;
        for (PlaybackFile playbackFile : downloadedList) {
            if (playbackFile.name.equals(name)) return playbackFile;
        }
        return null;
    }

    /**
     * Ignored once the clip is saved or the screen is closing. Otherwise a disconnect of the same
     * device, matched by uuid ignoring case, closes the screen.
     */
    @Override
    public void onDeviceDisconnected(CameraDevice device) {
        if (state == 8 || isFinishing() || deviceInfo == null) return;
        if (device.uuid.equalsIgnoreCase(deviceInfo.uuid)) {
            ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getDisplayName()));
            finish();
        }
    }

    @Override
    public void onDeviceChanged(CameraDevice device) {
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * obj must be an Integer for the cast to succeed. The stored value is read by
     * updateViewVisibility, which onResume calls after returning from the settings screen.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (msgId == 53252) {
            VLog.v(TAG, "receive notify h265 setting = " + obj);
            deviceInfo.params.h265Setting = (Integer) obj;
        }
        return false;
    }

    /**
     * Back goes through the same confirmation as the cancel button, so an unsaved download is not
     * dropped silently.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download_cancel) {
            confirmExit();
        } else if (v.getId() == R.id.btn_finish_download) {
            // Setting the flag before saving makes the saved file name carry downSeconds.
            cropRequested = true;
            saveCropVideo();
        } else if (v.getId() == R.id.btn_share_menu) {
            shareVideo();
        } else if (v.getId() == R.id.btn_report_menu) {
            reportVideo();
        } else if (v.getId() == R.id.btn_delete_menu) {
            deleteVideo();
        } else if (v.getId() == R.id.tv_h265_setting) {
            // Opens the H.265 setting of this device; onResume then refreshes the setting link's
            // visibility.
            Intent intent = new Intent(this, DeviceSettingActivity.class);
            intent.putExtra("key_setting_h265", true);
            intent.putExtra("key_is_from_camera", true);
            intent.putExtra("extra_uuid", deviceInfo.uuid);
            intent.putExtra("extra_bssid", deviceInfo.bssid);
            startActivity(intent);
        }
    }

    /**
     * The cover is drawn only if initData did not close the screen, because showCover reads
     * deviceInfo and playbackFile, which may be null then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_crop_down);
        getSupportActionBar().hide();
        initViews();
        bindListeners();
        initData();
        if (!isFinishing()) showCover(coverUrl, true);
    }

    @Override
    protected void onDestroy() {
        // release runs before unregistering; it returns at once if onStop already ran it.
        release();
        unregisterReceiver(homeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * updateViewVisibility runs on every resume so a changed H.265 setting is shown. After a stop
     * in the downloaded state, playback resumes at playTime, through the existing player when
     * there is one, and the seek bar sync restarts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateViewVisibility();

        if (pausedByStop && state == 8) {
            VLog.v(TAG, "on Resume current play time = " + playTime);
            pausedByStop = false;
            String url = playSurface.getPlayingUrl();
            VideoPlayer player = playSurface.getMediaPlayer();
            ProxyDownload.ProxyDownListener listener = playSurface.getProxyDownListener();
            if (player != null && !StringUtils.isEmpty(url)) player.play(url, 2, playTime);
            else if (!StringUtils.isEmpty(url)) startPlayback(url, playTime, listener);
            handler.sendEmptyMessage(64);
        }
    }

    /**
     * playTime already holds the last position recorded by syncSeekBar. When the activity is
     * finishing, release runs here rather than waiting for onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        pausedByStop = true;
        VLog.v(TAG, "on Stop save current play time = " + playTime);
        if (isFinishing()) release();
    }

}
