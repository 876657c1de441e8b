/*
 * Drives a screen where the user scrubs a camera's recorded video through a thumbnail cover flow
 * and a time-range seek bar, then downloads the chosen span as a crop file and can open the result
 * in a local player. On create it resolves the device from intent extras, binds the active lens's
 * crop helper, whose file-list callbacks fill the cover flow and seek bar, and registers SDK
 * message, device and home-key listeners that onDestroy removes. Thumbnail selection, seek-bar
 * drags and touches share playbackDate, thumbTime and touching, and most of them schedule a
 * delayed resume message on the weak handler, so playback restarts about 5 seconds after the last
 * interaction. Download progress arrives through a callback attached in onResume and detached in
 * onStop, which locks the seek bar, cover flow and play button while a crop task runs.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.handlerview.HandlerView;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.CropSelectDialog;
import com.bririrex.app.ui.widget.PopupBuilder;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowAdapter;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 视频裁剪页面
 */
public class VideoCropActivity extends AbsActionbarActivity implements View.OnClickListener, DeviceListener, CropVideoHelper.Listener, MessageListener {

    /**
     * Intent extra key for the starting thumbnail time, read as a long; it is multiplied by 1000
     * before being matched against item times in milliseconds, so it is in seconds, and a missing
     * extra yields Integer.MAX_VALUE, meaning no starting time.
     */
    public static final String VIDEOCROPACTIVITY_TIME_THUMB_INITIAL = "VideoCropActivity_time_thumb_initial";
    private static final String TAG = "VideoCropActivity";
    /**
     * MSG_PROCESS_RESUME restarts playback through resumePlayback; MSG_SLEEP_APP_UP_WIFI_SETTING
     * only asks the seek bar to show its normal control popup.
     */
    private static final int MSG_SLEEP_APP_UP_WIFI_SETTING = 2;
    private static final int MSG_PROCESS_RESUME = 1;

    private TextView timeText;
    private ImageView batteryLevelImage;
    private ImageView batteryChargingImage;
    private TextView batteryLevelText;
    private TextView titleText;
    /**
     * Lets onItemSelected act on a selection that was not caused by touch, the first one after the
     * file list loads; it is cleared there only when that selection is not the last item.
     */
    private boolean firstSelect = true;//第一次选择缩略图时触发
    /**
     * In seconds (item times divided by 1000); Integer.MAX_VALUE means no pending start time, and
     * onFileListUpdated resets it to that value after using it once.
     */
    private long thumbTime;//视频缩略图的时间（视频回放上一次页面进入）
    /**
     * Computed once in initSizes from the shorter screen side and read by handlerView and
     * updateThumbSize.
     */
    public int videoWidth;//场景切换，回放页面变化的宽高
    public int videoHeight;//场景切换，回放页面变化的宽高
    private int virtualBarHeight;//虚拟导航栏的高度

    public TimeCropSeekBar cropSeekBar;
    private DownloadManager downloadManager; //下载信息
    private CropFileInfo cropVideo;
    private CameraDevice cropDevice;
    private PopupWindow imgPopup;
    private PopupWindow infoPopup;
    public CameraDevice device;

    private RelativeLayout timeCurrentLayout;//拖动时间布局
    private CoverFlow flowView;//缩略图
    private CoverFlowAdapter flowAdapter;
    private TextView currentTimeText;//拖动时间条，当前时间显示
    private View playLayout;//圆形播放按钮布局
    private CircleNetworkImageView playButton;
    private ImageView downButton;
    private ImageView mediaSwitchButton;
    private VTimer phoneTimeTimer;
    private View flowOutView;
    private View coverageView;//缩略图前后空白区域遮罩
    /**
     * True between ACTION_DOWN and ACTION_UP on the cover flow, and cleared by seek-bar drags;
     * onItemSelected uses it to tell finger-driven selections from those made by setSelection
     * calls.
     */
    private boolean touching;//正在触摸缩略图，边拖边播时使用到
    /**
     * While true, the next file-list update chooses its selection from thumbTime or the last item
     * instead of keeping the current item's time; a lens switch sets it again.
     */
    private boolean firstLoad = true;
    private boolean smallStream = false;//锁定视频是否是小码流
    private View downLayout;
    private HandlerView handlerView;
    protected CropVideoHelper player;
    private ImageView backButton;

    protected boolean started = false;
    /**
     * Playback start time in seconds passed to handlerView.play; while it is 0, startPlayback does
     * nothing.
     */
    protected long playbackDate = 0;
    /**
     * Set when the device goes offline in full screen, where onDeviceOffline does not finish the
     * activity; exitOrConfirm then finishes instead of only pausing, and onDeviceReconnect clears
     * it.
     */
    public boolean disconnected = false;

    /**
     * 消息处理
     */
    protected WeakHandler<VideoCropActivity> handler = new WeakHandler<VideoCropActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            // Each selection or seek removes any pending MSG_PROCESS_RESUME before sending a new
            // delayed one, so only the timer from the latest interaction fires.
            switch (msg.what) {
                case MSG_PROCESS_RESUME:
                    resumePlayback();
                    break;
                case MSG_SLEEP_APP_UP_WIFI_SETTING:
                    cropSeekBar.showNormalCtrlPopup();
                default:
                    break;
            }
        }
    };

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        // Returns true only when a device was resolved and its connectMode is 1; a null device, as
        // when onCreate finishes early, yields false.
        if (device == null) {
            return false;
        }
        return device.connectMode == 1;
    }

    private void initSizes() {
        int titleBarHeight = (int) getResources().getDimension(R.dimen.player_live_vertical_title_height);
        DisplayMetrics screen = ScreenUtils.getDisplayMetrics(this);
        // Uses the shorter display side so the result is the same in either orientation.
        int screenHeight = screen.heightPixels > screen.widthPixels ? screen.widthPixels : screen.heightPixels;

        // Height is five quarters of the space below the title bar, halved, and width follows at
        // 16:9; e.g. shorter side 1080 and title bar 120 give (960 * 1.25) / 2 = 600 and 600 * 16
        // / 9 = 1066 after int truncation.
        videoHeight = (int)(((screenHeight - titleBarHeight ) * (5.0 / 4)) / 2.0);
        videoWidth = videoHeight * 16 / 9;

        //获取虚拟导航栏的高度
        virtualBarHeight = ScreenUtils.getNavigationBarHeight((Context) this, true);
        VLog.v(TAG, "virtualBarHeigh=" + virtualBarHeight);
    }

    /**
     * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy; only a
     * broadcast whose reason extra equals "homekey" reacts, cancelling any loading on handlerView
     * and finishing unless handlerView is in full screen.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        Log.v(TAG, "homeReceiver on down ok");
                        if (handlerView.isLoading()) {
                            handlerView.cancelLoading();
                        }
                        if (!handlerView.isFullScreen()) {
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * Picks the switchable or non-switchable icon from device.isLensSwitchable; called on create
     * and whenever msgArrival handles tag 265220.
     */
    private void updateSwitchIcon() {
        /* 双镜头icon更新 */
        if (device != null && device.isLensSwitchable()) {
            mediaSwitchButton.setImageResource(R.drawable.player_sel_media_switch);
        } else {
            mediaSwitchButton.setImageResource(R.drawable.player_sel_media_not_switch);
        }
    }

    /**
     * Must run after the views, cover flow and seek bar are found in onCreate, since it
     * dereferences them; it also creates downloadListener, which onResume later registers with the
     * download manager.
     */
    private void initListeners() {
        backButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        downButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        mediaSwitchButton.setOnClickListener(this);

        // Each registration here is undone in onDestroy; the tags are dispatched in msgArrival.
        phoneMgr.registerMsgListener(131073, this);
        SdkManager.getInstance().deviceService.registerMsgListener(265220, this);
        SdkManager.getInstance().playbackService.registerMsgListener(265478, this);

        // UI work in every callback goes through handler.post, so it runs on the handler's thread
        // whatever thread reports the download; tasks that are not crop tasks leave the controls
        // alone.
        downloadListener = new DownloadCallback() {
            @Override
            public void onDownloadStart(DownloadTask task) {
            }

            @Override
            public void onDownloadFinish(DownloadTask fileInfo) {
                if (!fileInfo.isCropTask())
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the reset if the activity is finishing or not shown, because the
                        // posted runnable can run after the screen has gone.
                        if (isFinishing() || !isActivityShow()) {
                            return;
                        }
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setSeekEnable(true);
                        flowView.setScrollEnable(true);
                        playButton.setEnabled(true);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                        String fileName = FileUtils.getFileName(fileInfo.filePath);
                        ToastUtils.showTip(String.format(getString(R.string.download_msg_down_success), fileName));
                        // Remembers the finished file for the play button; onResume forgets it if
                        // the file has since been deleted.
                        downloadedPath = fileInfo.filePath;
                        playLayout.setVisibility(View.VISIBLE);
                        // The circular play button shows the thumbnail file of the item currently
                        // selected in the cover flow.
                        CropVideoHelper.Item item = (CropVideoHelper.Item) flowView.getSelectedItem();
                        if (item != null) {
                            Drawable drawable = Drawable.createFromPath(item.thumbPath);
                            playButton.setImageDrawable(drawable);
                        }
                    }
                });
            }

            @Override
            public void onDownloadProgress(DownloadTask fileInfo) {
                if (!fileInfo.isCropTask())
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every progress event re-locks the controls and shows the percentage,
                        // e.g. progress 42 displays "42%" on the seek bar.
                        cropSeekBar.setSeekEnable(false);
                        flowView.setScrollEnable(false);
                        playButton.setEnabled(false);
                        downButton.setImageResource(R.drawable.player_sel_video_down_end);
                        int progress = fileInfo.getProgress();
                        cropSeekBar.setCropProgress(progress);
                        cropSeekBar.setCropProgressText(progress + "%");
                    }
                });
            }

            @Override
            public void onDownloadError(DownloadTask fileInfo) {
                String path = fileInfo.filePath;
                String fileName = FileUtils.getFileName(path);
                // The error tip is shown for any task, crop or not, before the crop check; only
                // the control reset below is crop-specific.
                ToastUtils.showTip(MessageFormat.format(getString(R.string.download_msg_fiel_down_error), fileName));
                if (!fileInfo.isCropTask())
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setSeekEnable(true);
                        flowView.setScrollEnable(true);
                        playButton.setEnabled(true);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                    }
                });
            }

            @Override
            public void onDownloadCancel(DownloadTask fileInfo) {
                String path = fileInfo.filePath;
                String fileName = FileUtils.getFileName(path);
                // The cancel tip appears only when the cancelled file is this screen's current
                // crop file; cropVideo stays null until a crop has been prepared.
                if (cropVideo != null && path.equals(cropVideo.localPath)) {
                    ToastUtils.showTip(MessageFormat.format(getString(R.string.download_msg_cancel_down_success), fileName));
                }

                if (!fileInfo.isCropTask())
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setSeekEnable(true);
                        flowView.setScrollEnable(true);
                        playButton.setEnabled(true);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                    }
                });
            }
        };

        flowView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made by code while the user is not touching are ignored, except the
                // first one after load, which positions the seek bar and schedules playback.
                if (!touching && !firstSelect)
                    return;

                // Any pending resume is dropped first so only the timer set below can restart
                // playback; nothing else happens while handlerView is full screen or loading.
                handler.removeMessages(MSG_PROCESS_RESUME);
                if (handlerView.isFullScreen() || handlerView.isLoading()) {
                    return;
                }
                CropVideoHelper.Item item = (CropVideoHelper.Item) flowView.getSelectedItem();
                if (item != null) {
                    long time = item.time;
                    // Item times are milliseconds; thumbTime and playbackDate keep whole seconds,
                    // e.g. 5500 ms becomes 5.
                    thumbTime = time / 1000;
                    playbackDate = thumbTime;

                    // Every position but the last moves the seek bar to that time; the last item
                    // pins the bar to its maximum and shows the crop hint popups instead.
                    if (position < flowView.getCount() - 1) {
                        cropSeekBar.setProgressByTime(thumbTime);
                        hidePopups();
                        if (firstSelect) {
                            firstSelect = false;
                            cropSeekBar.setVisibilityNotPopup();
                            // First selection: resume playback after 5 s and show the seek bar's
                            // control popup after 800 ms.
                            handler.sendEmptyMessageDelayed(MSG_PROCESS_RESUME, 5 * 1000);
                            handler.sendEmptyMessageDelayed(MSG_SLEEP_APP_UP_WIFI_SETTING, 800);
                        }
                    } else {
                        cropSeekBar.setProgressMax(true);
                        showCropPopups();
                    }
                    currentTimeText.setText(TimeUtils.formatFull(time, false));
                    VLog.v(TAG, "position = " + position + " playbackDate=" +  playbackDate);
                    // Each finger-driven selection pushes the resume timer back, so playback
                    // restarts 5 s after the selection stops changing.
                    if (touching) {
                        handler.sendEmptyMessageDelayed(MSG_PROCESS_RESUME, 5 * 1000);
                    }
                }

                // Any selection pauses current playback; the delayed resume later plays from the
                // new playbackDate.
                if (handlerView.isPlaying()) {
                    pauseHandler();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        flowView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap updates the times like onItemSelected but resumes at once instead of after
                // 5 s; on the last item the seek bar is not moved.
                CropVideoHelper.Item item = (CropVideoHelper.Item) flowView.getSelectedItem();
                if (item != null) {
                    long time = item.time;
                    thumbTime = time / 1000;
                    playbackDate = thumbTime;
                    if (position < flowView.getCount() - 1) {
                        cropSeekBar.setProgressByTime(thumbTime);
                        hidePopups();
                    }
                    currentTimeText.setText(TimeUtils.formatFull(time, false));
                }
                resumePlayback();
            }
        });
        flowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the event to the cover flow so scrolling still works;
                // DOWN marks touching, hides popups and cancels the pending resume, UP re-arms it
                // for 5 s.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    hidePopups();
                    cropSeekBar.dismissCtrlPopups();
                    handler.removeMessages(MSG_PROCESS_RESUME);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    touching = false;
                    handler.sendEmptyMessageDelayed(MSG_PROCESS_RESUME, 5 * 1000);
                    // Unless the bar sits at its maximum, where the crop popups belong, lifting
                    // the finger shows the seek bar and hides the popups.
                    if (cropSeekBar.getProgress() != cropSeekBar.getMax()) {
                        cropSeekBar.setVisibility(View.VISIBLE);
                        hidePopups();
                    }
                }
                return false;
            }
        });

        cropSeekBar.setOnSeekListener(new TimeCropSeekBar.SeekListener() {
            @Override
            public void onSeekStart(TimeCropSeekBar seekBar) {
            }

            @Override
            public void onSeekProgress(TimeCropSeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags react: the progress maps to a time in seconds, the cover flow
                // jumps to the matching item (indexOfTime takes milliseconds), and the bar is
                // re-set from that time.
                if (fromUser) {
                    touching = false;
                    handler.removeMessages(MSG_PROCESS_RESUME);
                    playbackDate = seekBar.timeAtProgress(progress);
                    flowView.setSelection(player.indexOfTime(playbackDate * 1000));
                    cropSeekBar.setProgressByTime(playbackDate);
                    VLog.v(TAG, "onTotalSeek progress= " + seekBar.getProgress() + " Time=" + playbackDate);
                    currentTimeText.setText(TimeUtils.formatFull(playbackDate * 1000, false));

                    if (handlerView.isPlaying()) {
                        pauseHandler();
                    }
                    handler.sendEmptyMessageDelayed(MSG_PROCESS_RESUME, 5 * 1000);
                }
                // Runs for programmatic progress changes too, so any progress update removes the
                // crop hint popups.
                hidePopups();
            }
        });
        cropSeekBar.setOnRangeSeekListener(new TimeCropSeekBar.RangeSeekListener() {
            @Override
            public void onRangeDragging(TimeCropSeekBar cropSeekBar, long minValue, long maxValue, boolean fromUser) {
                if (fromUser) {
                    handler.removeMessages(MSG_PROCESS_RESUME);
                    touching = false;
                    // A value of -1 marks the range edge that did not move; a moved start edge (in
                    // ms) becomes the playback time in seconds, while a moved end edge only
                    // scrolls the thumbnails.
                    if (minValue != -1) {
                        playbackDate = minValue / 1000;
                        flowView.setSelection(player.indexOfTime(minValue));
                        VLog.v(TAG, "onSeekTimeChanged progress= " + cropSeekBar.getProgress() + " Time=" + playbackDate);
                        currentTimeText.setText(TimeUtils.formatFull(minValue, false));
                        handler.sendEmptyMessageDelayed(MSG_PROCESS_RESUME, 5 * 1000);
                    } else if (maxValue != -1) {
                        flowView.setSelection(player.indexOfTime(maxValue));
                    }

                    if (handlerView.isPlaying()) {
                        pauseHandler();
                    }
                    hidePopups();
                }
            }

            @Override
            public void onRangeChanged(TimeCropSeekBar cropSeekBar, long minValue, long maxValue) {
            }

            @Override
            public void onRangeEnd(TimeCropSeekBar cropSeekBar, long minValue, long maxValue) {

            }
        });
        // Refreshes the clock text every 10 s starting 500 ms after creation; the timer task posts
        // to the handler so the TextView is updated on the handler's thread, and onDestroy cancels
        // the timer.
        phoneTimeTimer = new VTimer("videocrop_activity_phonetime_timer");
        phoneTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        timeText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(), true));
                    }
                });
            }
        }, 500, 10000);
    }

    private void resumePlayback() {
        // Also reached from the resume message, so it clears any other pending resume; playback
        // restarts only if handlerView reports paused or playing, otherwise the call does nothing.
        handler.removeMessages(MSG_PROCESS_RESUME);
        if (!(handlerView.isPaused()) && !(handlerView.isPlaying())) {
            return;
        }
        hidePopups();
        startPlayback();
    }

    private void startPlayback() {
        // playbackDate stays 0 until a thumbnail or seek sets it, so an early resume is a no-op.
        if (playbackDate == 0) {
            VLog.i(TAG, "startPlayeBack ,playbackDate==0");
            return;
        }
        VLog.v(TAG, "startPlayeBack ,playbackDate:" + playbackDate);
        handlerView.play(playbackDate);
    }

    private void startCrop() {
        // Builds the crop file for the current lens and stream choice; an existing local file
        // under 1000 bytes is treated as incomplete and deleted before downloading again, while a
        // larger one ends the call with an already-downloaded tip.
        cropVideo = CropVideoHelper.createCropFile(cropDevice, smallStream);
        File cropFile = new File(cropVideo.localPath);
        if (cropFile.exists()) {
            if (cropFile.length() < 1000) {
                VLog.i(TAG, "the crop video file length small " + cropFile.length() + " delete it.");
                cropFile.delete();
            } else {
                ToastUtils.showTipRes(R.string.download_msg_video_lock_already_down);
                return;
            }

        }
        // The controls stay locked until a finish, error or cancel callback, a confirmed cancel,
        // or tag 265478 re-enables them.
        cropSeekBar.setSeekEnable(false);
        flowView.setScrollEnable(false);
        playButton.setEnabled(false);
        // The warning shows when the lens is null or does not report supportRecordOnDownload; the
        // download starts either way.
        if (cropDevice == null || !cropDevice.supportRecordOnDownload()) {
            ToastUtils.showTipRes(R.string.download_msg_video_lock_down_stop_record);
        }
        downButton.setImageResource(R.drawable.player_sel_video_down_end);
        ArrayList<MediaFile> downFiles = new ArrayList<MediaFile>();
        downFiles.add(cropVideo);
        downloadManager.startDownload(downFiles);
    }

    /**
     * 更新电池电量信息
     */
    private void updateBattery() {
        ConnectionManager conn = SdkManager.getInstance().connectionManager;
        int batteryLevel = conn.batteryService.getBatteryInfo().getLevel();

        int resourceId = R.drawable.battery_level_1;
        // Level thresholds: above 95 is level_5, above 70 level_4, above 50 level_3, above 25
        // level_2, above 5 level_1, otherwise level_0; e.g. 60 gives level_3.
        if (batteryLevel > 95) {
            resourceId = R.drawable.battery_level_5;
        } else if (batteryLevel > 70) {
            resourceId = R.drawable.battery_level_4;
        } else if (batteryLevel > 50) {
            resourceId = R.drawable.battery_level_3;
        } else if (batteryLevel > 25) {
            resourceId = R.drawable.battery_level_2;
        } else if (batteryLevel > 5) {
            resourceId = R.drawable.battery_level_1;
        } else {
            resourceId = R.drawable.battery_level_0;
        }
        // While charging, levels up to 5 and up to 25 switch to charging icons 0 and 1, e.g. 20
        // while charging shows charging_1; higher levels keep the normal icon.
        if (conn.batteryService.getBatteryInfo().isCharging()) {
            batteryChargingImage.setVisibility(View.VISIBLE);
            if (batteryLevel <= 5) {
                resourceId = R.drawable.battery_charging_0;
            } else if (batteryLevel <= 25) {
                resourceId = R.drawable.battery_charging_1;
            }
        } else {
            batteryChargingImage.setVisibility(View.GONE);
        }
        batteryLevelImage.setImageResource(resourceId);
        batteryLevelText.setText(batteryLevel + "%");
    }

    private void pauseHandler(){
        handlerView.pause();
    }

    private void exitOrConfirm() {
        // Shared by the back key, back button and title: in full screen with the device connected
        // it only pauses and stays; in full screen after a disconnect, or when neither full screen
        // nor loading, it finishes; while loading it asks first, and confirming pauses without
        // leaving.
        if (handlerView.isFullScreen()) {
            if (!disconnected) {
                pauseHandler();
                return;
            }
        } else if (handlerView.isLoading()) {
            final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, getString(R.string.play_live_file_exit_down));
            dialog.setOnConfirmListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pauseHandler();
                    dialog.dismiss();
                }
            });
            dialog.outsideCancelable = true;
            dialog.show();
            return;
        }
        finish();
    }

    private void showCropPopups() {

        // Existing popups are dismissed first so repeated calls do not stack windows; the new ones
        // are kept in imgPopup and infoPopup for hidePopups.
        hidePopups();
        cropSeekBar.dismissCtrlPopups();

        int locationImg[] = new int[2];
        int locationInfo[] = new int[2];

        DisplayMetrics screen = ScreenUtils.getDisplayMetrics(this);
        int popupInfoHeight = (int) getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
        int seekbarHeigth = (int) getResources().getDimension(R.dimen.player_live_seekbar_height);
        // Width and height are taken as the longer and shorter sides, giving landscape coordinates
        // whatever the reported metrics.
        int screenWidth = Math.max(screen.widthPixels, screen.heightPixels);
        int screenHeight = Math.min(screen.widthPixels, screen.heightPixels);

        View popupView = View.inflate(this, R.layout.video_seekbar_popuview_info_right_layout, null);
        View imgPopupView = View.inflate(this, R.layout.video_seekbar_popuview_img, null);

        // The image popup sits the seek bar's height plus 30 px above the bottom edge and 5 px in
        // from the right edge, less its measured width.
        locationImg[1] = screenHeight - seekbarHeigth - 30;
        locationImg[0] = screenWidth - imgPopupView.getMeasuredWidth() - 5;
        // The info popup's x is the right edge less half its measured width and the navigation bar
        // height.
        locationInfo[0] = screenWidth - popupView.getMeasuredWidth() / 2 - virtualBarHeight;
        // 导航条横屏在右侧时，避开导航条
        if (locationImg[0] >= (screenWidth - virtualBarHeight)) {
            locationImg[0] = locationImg[0] - virtualBarHeight - 20;
        }
        // Same navigation-bar avoidance for the info popup, with a 30 px margin instead of 20.
        if (locationInfo[0] >= (screenWidth - virtualBarHeight)) {
            locationInfo[0] = locationInfo[0] - virtualBarHeight - 30;
        }
        // The info popup stacks one info height above the image popup, e.g. image y 900 and info
        // height 60 give 840.
        locationInfo[1] = locationImg[1] - popupInfoHeight;

        VLog.v(TAG, "locationImg=" + popupInfoHeight + " " + locationInfo[0] + " " + locationInfo[1] + " " + imgPopupView.getMeasuredHeight() + " " + virtualBarHeight);

        TextView textView = (TextView) popupView.findViewById(R.id.text_info);
        textView.setText(R.string.play_live_seekbar_crop_play_hint);

        imgPopup = new PopupBuilder().showAt(this, cropSeekBar, imgPopupView, locationImg);
        infoPopup = new PopupBuilder().showAt(this, cropSeekBar, popupView, locationInfo);
    }

    public void updateThumbSize() {
        DisplayMetrics screen = ScreenUtils.getDisplayMetrics(this);
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = width > height ? width : height;
            width = width / 7;
        } else {
            width = width > height ? height : width;
            width = width / 5;
        }
        width = width * 96 / 160;
        // Requires cropDevice to be set, since its name is logged; onCreate assigns it before
        // calling.
        VLog.d(TAG, "updateThumbImgSize() curCropDevice:" + cropDevice.name);
        if (flowAdapter != null) {
            // Thumbnail size comes from videoHeight, so initSizes must run first: height is
            // videoHeight / 2.6 and width is 16/12 of that, e.g. 600 gives 230 and 306.
            int tmpViewHight = (int) (videoHeight / 2.6f);
            int tmpViewWidth = tmpViewHight * 16 / 12;
            VLog.v(TAG, "updateThumbImgSize,width:" + tmpViewWidth + ",desHeight:" + tmpViewHight);
            flowAdapter.setItemSize(tmpViewWidth, tmpViewHight);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        this.thumbTime = getIntent().getLongExtra(VIDEOCROPACTIVITY_TIME_THUMB_INITIAL, Integer.MAX_VALUE);

        VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);

        // The uuid and bssid extras identify the device; downloadManager is fetched before the
        // null check.
        device = SdkManager.getInstance().deviceService.getDevice(uuid, bssid);
        downloadManager = SdkManager.getInstance().downloadService.downloadManager;

        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.crop_activity_layout);
        SdkManager.getInstance().deviceService.addDeviceListener((DeviceListener) this);
        SdkManager.getInstance().deviceService.registerMsgListener(262145, this);

        /** home键按钮监听 */
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, homeFilter);

        // initSizes runs before updateThumbSize and handlerView.setVideoSize, both of which read
        // videoWidth or videoHeight.
        initSizes();
        batteryChargingImage = (ImageView) findViewById(R.id.battery_charging_image);
        batteryLevelImage = (ImageView) findViewById(R.id.battery_level_image);
        batteryLevelText = (TextView) findViewById(R.id.battery_level_text);
        timeText = (TextView) findViewById(R.id.time_text);
        titleText = (TextView) findViewById(R.id.player_video_title);
        flowOutView = findViewById(R.id.playback_flow_out);
        coverageView = findViewById(R.id.coverage_view);
        timeCurrentLayout = (RelativeLayout) findViewById(R.id.time_current_layout);
        currentTimeText = (TextView) findViewById(R.id.time_current);
        downButton = (ImageView) findViewById(R.id.video_down_btn);
        backButton = (ImageView) findViewById(R.id.title_back);
        mediaSwitchButton = (ImageView) findViewById(R.id.media_switch_btn);
        playLayout = findViewById(R.id.video_play_ly);
        playButton = (CircleNetworkImageView) findViewById(R.id.video_play_btn);
        playLayout.setVisibility(View.GONE);
        cropSeekBar = (TimeCropSeekBar) findViewById(R.id.crop_seekbar_lay);

        mediaSwitchButton.setVisibility(device.isDualLensDevice() ? View.VISIBLE : View.GONE);
        updateSwitchIcon();
        // Starts on the device's active lens; registering with that lens's crop helper makes it
        // deliver file lists to onFileListUpdated.
        cropDevice = device.getActiveLens();
        player = SdkManager.getInstance().playbackService.getCropHelper(cropDevice);
        player.addListener(this, true);

        flowView = (CoverFlow) findViewById(R.id.playback_flow);
        flowView.setUnselectedScale(0.3f);
        flowAdapter = new CoverFlowAdapter(this);
        flowAdapter.setScaleType(ImageView.ScaleType.FIT_XY);
        updateThumbSize();
        flowView.setAdapter(flowAdapter);

        initListeners();
        updateBattery();

        ScreenUtils.setFullScreen(this, true);
        downLayout = findViewById(R.id.crop_video_down_layout);
        // handlerView gets the video size and the views listed here; the activity queries it for
        // full-screen, loading, playing and paused state throughout.
        handlerView = new HandlerView(downLayout, this);
        handlerView.setVideoSize(videoWidth, videoHeight);
        handlerView.bindViews(device, titleText, backButton, cropSeekBar, timeCurrentLayout, flowOutView, coverageView);
    }

    @Override
    public void onBackPressed() {
        exitOrConfirm();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_back || view.getId() == R.id.player_video_title) {
            exitOrConfirm();
        } else if (view.getId() == R.id.video_down_btn) {
            SdkManager.getInstance().statsService.onEvent("cut");//剪辑视频上报

            // A running crop download turns the button into a cancel action behind a confirm
            // dialog; the task is looked up again on confirm because it may have ended while the
            // dialog was open.
            DownloadTask downloadTask = downloadManager.getTask(cropVideo);
            if (downloadTask != null && downloadTask.isDownloading) {
                final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, getString(R.string.comm_msg_confirm_end_crop_video));
                dialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                        DownloadTask downloadTask = downloadManager.getTask(cropVideo);
                        if (downloadTask != null && downloadTask.isDownloading) {
                            ArrayList<MediaFile> files = new ArrayList<MediaFile>();
                            files.add(cropVideo);
                            downloadManager.cancelDownload(files);
                        }
                        cropSeekBar.setSeekEnable(true);
                        flowView.setScrollEnable(true);
                        playButton.setEnabled(true);
                        dialog.dismiss();
                    }

                });
                dialog.outsideCancelable = true;
                dialog.show();
                return;
            } else {
                // The storage check only blocks starting; a running download can still be
                // cancelled when space is short.
                if (!SdkManager.getInstance().connectionManager.storageService.hasEnoughSpace()) {
                    ToastUtils.showTipRes(R.string.storage_msg_arrive_doorsill_hint);
                    return;
                }
                // Without a stream choice (neither small nor crop stream supported) or with crop
                // selection disabled, the crop starts at once with the current smallStream;
                // otherwise a dialog picks the stream.
                if ((!cropDevice.isSmallStreamSupported() && !cropDevice.isCropStreamSupported()) || !cropDevice.isCropSelectEnabled()) {
                    startCrop();
                    return;
                }
            }
            // The dialog works on a default crop file; startCrop then replaces cropVideo with one
            // built for the selected stream.
            cropVideo = CropVideoHelper.createDefaultCropFile(cropDevice);
            final CropSelectDialog dialog = new CropSelectDialog(this, cropVideo, cropDevice);
            dialog.setOnSelectListener(new CropSelectDialog.OnSelectListener() {
                @Override
                public void onSelect() {
                    // streamType 1 selects the small stream and any other value the normal one;
                    // handlerView learns the choice before the crop starts.
                    smallStream = dialog.streamType == 1;
                    VLog.d(TAG, "isSmallStream:" + smallStream);
                    handlerView.setSmallStream(smallStream);
                    startCrop();
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.video_play_btn) {
            Intent intent = new Intent(this, LocalPlayerActivity.class);
            // The local player receives a one-element path array and starts at index 0.
            intent.putExtra("extra", new String[] { downloadedPath });
            intent.putExtra("position", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.media_switch_btn) {
            if (device != null && device.isLensSwitchable()) {
                DownloadTask downloadTask = downloadManager.getTask(cropVideo);
                if (downloadTask != null && downloadTask.isDownloading) {
                    ToastUtils.showTipRes(R.string.double_camera_cropping_unable_switch);
                    return;
                }
                // Switching is refused during a crop download; otherwise the listener moves from
                // the old helper to the new lens's helper, and firstLoad makes the next file list
                // choose its selection afresh.
                firstLoad = true;
                player.removeListener(this);
                CameraDevice anotherDevice = device.getOtherLens();
                if (anotherDevice != null) {
                    // Toggles: from the other lens back to the device itself, otherwise to the
                    // other lens; with no other lens cropDevice is unchanged but the helper is
                    // rebound anyway.
                    cropDevice = (cropDevice == anotherDevice ? device : anotherDevice);
                }
                player = SdkManager.getInstance().playbackService.getCropHelper(cropDevice);
                player.addListener(this, true);
            } else {
                ToastUtils.showTextRes(R.string.double_camera_not_support_switch);
            }
        }
    }

    @Override
    public boolean msgArrival(int tag, Object object) {
        switch (tag) {
            case 131073: // 电池信息更新
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBattery();
                    }
                });
                break;
            // Tag 262145 closes the screen directly.
            case 262145:
                finish();
                break;
            // Tag 265478 resets the crop controls and progress as a cancelled download does and
            // shows a text tip.
            case 265478:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || !isActivityShow()) {
                            return;
                        }
                        downButton.setImageResource(R.drawable.player_sel_video_down);
                        cropSeekBar.setSeekEnable(true);
                        flowView.setScrollEnable(true);
                        playButton.setEnabled(true);
                        cropSeekBar.setCropProgress(0);
                        cropSeekBar.setCropProgressText(null);
                        ToastUtils.showTextRes(R.string.other_user_opertor_camera);
                    }
                });
                break;
            // Tag 265220 rechecks lenses: if the view is on a lens other than the device while the
            // device can no longer switch, the crop download is cancelled and the helper rebinds
            // to the device; the switch button is refreshed in every case.
            case 265220:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (device != cropDevice && !device.isLensSwitchable()) {
                            firstLoad = true;
                            DownloadTask downloadTask = downloadManager.getTask(cropVideo);
                            if (downloadTask != null && downloadTask.isDownloading) {
                                ArrayList<MediaFile> files = new ArrayList<MediaFile>();
                                files.add(cropVideo);
                                downloadManager.cancelDownload(files);
                            }
                            player.removeListener(VideoCropActivity.this);
                            cropDevice = device;
                            player = SdkManager.getInstance().playbackService.getCropHelper(cropDevice);
                            player.addListener(VideoCropActivity.this, true);
                        }
                        mediaSwitchButton.setVisibility(device.isDualLensDevice() ? View.VISIBLE : View.GONE);
                        updateSwitchIcon();
                    }
                });
                break;
            default:
                return false;
        }

        return false;
    }

    @Override
    public void onDeviceOffline(final CameraDevice dev) {
        // In full screen the screen stays and only records the disconnect for exitOrConfirm;
        // otherwise it shows the device name in a tip and finishes, both on the UI thread via
        // runOnUiThread.
        if (handlerView.isFullScreen()) {
            disconnected = true;
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if (dev != null) {
                    ToastUtils.showText(MessageFormat.format(getString(R.string.device_msg_disconncet), dev.getShowName()));
                }
                finish();
            }
        });
    }

    @Override
    public void onDeviceReconnect(CameraDevice dev) {
        disconnected = false;
    }

    /* 回放文件列表改变 */
    @Override
    public void onFileListUpdated(List<CropVideoHelper.Item> cropFileInfos) {
        // Copies the list into an array before posting so the posted work uses a snapshot rather
        // than the caller's list.
        final CropVideoHelper.Item items[] = cropFileInfos.toArray(new CropVideoHelper.Item[cropFileInfos.size()]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old selection is captured before setItems replaces the adapter content, so
                // it can be restored by time afterwards.
                final CropVideoHelper.Item selectItem = (CropVideoHelper.Item) flowView.getSelectedItem();

                flowAdapter.setItems(items);

                cropSeekBar.setDataSource(SdkManager.getInstance().playbackService.getCropDataSource(cropDevice));

                // The selection is set in a second post so it runs after this runnable, once the
                // adapter and seek bar have taken the new data.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Later updates keep the same moment selected by time; a first load goes
                        // to the last item when no start time is pending, else to the item at the
                        // earlier selection's time or, failing that, at thumbTime.
                        if (!firstLoad && selectItem != null) {
                            int selection = flowAdapter.positionOfTime(selectItem.time);
                            flowView.setSelection(selection, false);
                        } else {
                            if (thumbTime == Integer.MAX_VALUE) {
                                flowView.setSelection(items.length - 1, false);
                            } else {
                                int selection = player.indexOfTime(selectItem != null ? selectItem.time : (thumbTime * 1000));
                                flowView.setSelection(selection, false);
                                // The start time is used once, so a later first load, such as
                                // after a lens switch, falls back to the last item.
                                thumbTime = Integer.MAX_VALUE;
                            }
                        }
                        firstLoad = false;
                    }
                });
            }
        });
    }

    /**
     * Works whether or not showCropPopups has run, since either popup may still be null, and
     * dismisses only those still showing.
     */
    public void hidePopups() {
        if (null != infoPopup) {
            if (infoPopup.isShowing()) {
                infoPopup.dismiss();
            }
        }
        if (imgPopup != null) {
            if (imgPopup.isShowing()) {
                imgPopup.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate 未找到设备时直接结束，监听和控件均未初始化
        if (device == null) {
            return;
        }

        // Removes the listener from whichever helper is current, since lens switches rebind it.
        if (player != null) {
            player.removeListener(this);
        }

        // Undoes the receiver and message registrations from onCreate and initListeners, then
        // cancels the clock timer and releases the handler and handlerView.
        unregisterReceiver(homeReceiver);
        phoneMgr.unregisterMsgListener(this);
        SdkManager.getInstance().deviceService.unregisterMsgListener((MessageListener) this);
        downloadManager.removeCallback(downloadListener);
        SdkManager.getInstance().playbackService.unregisterMsgListener(this);
        SdkManager.getInstance().deviceService.removeDeviceListener(this);

        phoneTimeTimer.cancel();
        phoneTimeTimer = null;
        handler.release();
        handlerView.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Path of the last finished crop download, opened by the play button.
     */
    private String downloadedPath;
    /**
     * Created in initListeners, attached in onResume and detached in onStop and onDestroy, so
     * download events reach the UI only while the screen is in the foreground.
     */
    private DownloadCallback downloadListener;
    @Override
    protected void onResume() {
        super.onResume();
        downloadManager.addCallback(downloadListener);
        // A crop file deleted while the screen was away hides the play button and clears the
        // stored path.
        if (!StringUtils.isEmpty(downloadedPath)) {
            if (!new File(downloadedPath).exists()) {
                downloadedPath = null;
                playLayout.setVisibility(View.GONE);
            }
        }
        handlerView.onResume();
    }

    @Override
    protected void onStop() {
        // handlerView is told whether this stop is final before the download callback is detached.
        handlerView.onStop(isFinishing());
        downloadManager.removeCallback(downloadListener);
        super.onStop();
    }

}
