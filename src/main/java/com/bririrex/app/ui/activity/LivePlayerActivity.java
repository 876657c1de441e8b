/*
 * Runs the live-preview screen for one connected camera device and lets its controls switch to
 * other play modes, devices and codec settings. The parent-class hooks initMpLib and initOsd look
 * up the device from the intent extras, build the video player and inflate the control overlay.
 * onResume, playDevice and the switch callback then start the stream through background tasks that
 * call the live manager and hand the stream path and port to the player. The activity registers
 * for SDK manager message ids: msgArrival posts each one to the UI handler, onMsg handles GPS
 * times and asynMsgExt handles player events that drive the wait view, the 40-second wait timeout
 * and usage counts. isPreparePlaying, guarded by resumePlayingLock, stops a second connect task
 * from starting while one is pending.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraCommand;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.util.DeviceAbility;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.devicemanager.DeviceEventListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice.NetInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.media.crop.CropFileBean;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.track.manager.TrackManager;
import com.bririrex.app.sdk.bz.playback.model.DeviceStatus;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.track.model.GpsTrackBean;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.player.DefaultVideoPlayer;
import com.bririrex.app.sdk.player.PlayerFactory;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.service.RecordManager;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.handlerview.UpdateHandler;
import com.bririrex.app.ui.player.ExtendedMediaCtrl;
import com.bririrex.app.ui.player.LiveMediaCtrl;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.UiFlags;
import com.bririrex.app.ui.util.task.ActivityTask;
import com.bririrex.app.ui.widget.GuideView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: LivePlayerActivity
 */
public class LivePlayerActivity extends AbsPlayerActivity implements MessageListener {

    /************************ 属性 ***********************************/
    /**
     * 设备对象
     */
    public CameraDevice dev;
    /**
     * Task started from onResume when the player is idle or ended; it connects the activity's own
     * dev.
     */
    private LivePlayTask onResumePlayVTask;
    /**
     * Task started by playDevice in live mode (playMode 1) when a restart is needed; it connects
     * the device passed to playDevice.
     */
    private DevicePlayTask playerVTask;
    private static final String TAG = "LivePlayerActivity";
    /**
     * Raw offset of the default time zone in milliseconds, read once at class load and without
     * daylight saving; onMsg subtracts it from device times below the 32-bit-seconds limit. For
     * example, a zone of UTC+8 gives 28800000.
     */
    public static final long TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();
    /** 是否使用tcp公共属性 */
    boolean isUseTcp = false;
    /** 是否支持mp4属性 */
    boolean isSupportMp4;
    /** 路书相关 */
    public TrackManager trackMgr = SdkManager.getInstance().trackMgr;
    /**
     * Track whose span covers the latest device time; onMsg replaces it only when a time falls
     * outside startTime to startTime + duration.
     */
    private PlaybackInfo playTrack;
    /** 是否正在执行连接设备逻辑 */
    private boolean isPreparePlaying = false;
    /**
     * Intent extra key; the H.265 suggestion dialog appears only when this extra is true.
     */
    public static final String IS_FROM_DEVICE_SEARCH = "is_from_device_search";
    /**
     * Guards the check-then-set of isPreparePlaying in playDevice and onResume, so that only one
     * connect task can be pending at a time.
     */
    private Object resumePlayingLock = new Object();
    /**
     * Set by the switch-device button callback so that playDevice restarts even while the player
     * is running; playDevice clears it when it acts.
     */
    private boolean isSwitchDevice = false;
    private boolean isGuideViewShow = false;
    /**
     * Public counterpart of isSwitchDevice that forces a restart after a resolution change;
     * playDevice clears it in the same place.
     */
    public boolean isSwitchResolution = false;

    /**
     * Status object pushed to playerFrameLay by updateGpsStatus, starting at 3; updateGpsStatus
     * pushes it again only when its status value changes.
     */
    private DeviceStatus playSpanGpsStatus = new DeviceStatus(3);

    // 分享时间控制
    public final int SHARE_TIME_PERIOD = 1000; // 1秒间隔
    /**
     * Repeating one-second share-duration timer; startShareTimeCounter cancels any earlier one
     * first, so at most one is held here.
     */
    private VTimer shareTimeCountTimer;
    /**
     * Switch and network listener, built in onCreate only when the real device is connected; in
     * any other case null is what gets added and removed.
     */
    private DeviceEventListener swihListener;
    /**
     * Milliseconds the wait view may stay visible before WaitTimeoutTask shows a busy-network
     * toast and closes the screen.
     */
    private static final long PLAYBACK_BUFFER_WAIT_TIME = 40000;
    private VTimer waitTimer;
    /**
     * While this is non-null, showSettingH265Dialog builds no second dialog;
     * closeH265SettingDialog resets it only if the dialog is still showing.
     */
    private ConfirmDialog mH265SettingDialog;
    /**
     * Created lazily in the H.265 dialog task's pre step; its updateDialog and isShowUpdate fields
     * hold back the H.265 dialog while an update prompt is active.
     */
    private UpdateHandler mUpdateCheckHandler;
    private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Statistic flags: each visit counts preview and playback at most once. statisticOperation
     * clears them and onPause sets them back to true.
     */
    private boolean isNeed2StatisticPreview = true;
    private boolean isNeed2StatisticPlayback = true;
    public ActionBar actionBar = null;
    /**
     * Crop button from the apiType 0 overlay; it stays null for other device types.
     */
    private ImageView cropView;
    /************************ 方法 ***********************************/

    static class WaitTimeoutTask extends TimerTask {
        /**
         * A weak reference, so a pending timer does not keep a closed activity reachable; run does
         * nothing once it is cleared.
         */
        private WeakReference<Context> activityRef;

        public WaitTimeoutTask(Context activity) {
            activityRef = new WeakReference<Context>(activity);
        }

        @Override
        public void run() {
            // Runs on the timer thread. The cast holds because startWaitTimmer is the only place
            // that creates this task, and it always passes this activity.
            final LivePlayerActivity activity = (LivePlayerActivity) activityRef.get();
            if (activity != null) {
                // View work goes through uiHandler. Visibility is checked again at run time, so a
                // wait view hidden after the timer fired does not close the screen.
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(activity.playerWaitView.getVisibility() == View.VISIBLE){
                            ToastUtils.showLong(R.string.device_update_network_busy);
                            activity.finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Connects the activity's current dev in the background; onResume starts it after setting
     * isPreparePlaying under the lock.
     */
    static class LivePlayTask extends ActivityTask {

        public LivePlayTask(LivePlayerActivity activity) {
            super(activity);
        }

        /**
         * Runs in the background. For apiType other than 1 it calls startLive and, on failure,
         * sleeps 500 ms and tries once more. For apiType 1 it rewrites the device IP and port,
         * then calls startApiLive once. It returns false when the activity is gone or already
         * finishing.
         */
        protected Boolean connectDevice(Object params) {
            LivePlayerActivity activity = (LivePlayerActivity) activityRef.get();
            boolean isSuccess = false;
            if (activity != null) {
                if (!activity.isFinish) {
                    final CameraDevice dev = activity.dev;
                    if (dev.getRealDev().apiType != 1) {
                        isSuccess = SdkManager.getInstance().liveMgr.startLive(dev.getRealDev(), 1, "");
                        if (!isSuccess) {
                            TimeUtils.sleep(500);
                            isSuccess = SdkManager.getInstance().liveMgr.startLive(dev.getRealDev(), 1, "");
                        }
                    }else {
                        //非ipc协议修改设备ip，端口号等
                        SdkManager.getInstance().devMgr.modifyDeviceIp(dev.getRealDev());
                        SdkManager.getInstance().devMgr.modifyDevicePort(dev.getRealDev());
                        isSuccess = SdkManager.getInstance().liveMgr.startApiLive(dev.getRealDev(), 1);
                    }
                }
            }
            return isSuccess;
        }

        /**
         * Runs with the connect result. On success it rereads the TCP flag, rebuilds strVideoPath,
         * resets the player to the device port, plays from 0 and switches the control to live
         * type. On failure it shows a toast and finishes.
         */
        protected void onConnectResult(Boolean result) {
            final LivePlayerActivity activity = (LivePlayerActivity) activityRef.get();
            if (activity != null && !activity.isFinish && !activity.isFinishing() && !activity.isDestroy()) {
                if (result) {
                    if (activity.mediaCtrl != null && activity.mLib != null) {
                        activity.isUseTcp = activity.dev.getRealDev().isUseTcp();
                        // With TCP the player gets the bare IP address; otherwise it gets the
                        // device's RTSP URL.
                        activity.strVideoPath = activity.isUseTcp ? activity.dev.getRealDev().ipAddr : activity.dev.getRealDev().getRtspUrl();
                        activity.mLib.reset();
                        activity.mLib.setPort(activity.dev.getRealDev().port);
                        activity.mediaCtrl.play(activity.strVideoPath, 0);
                        ((ExtendedMediaCtrl) activity.mediaCtrl).switchPlayType(CropFileBean.CropFileType.live, false);
                    }
                } else {
                    ToastUtils.showLong(R.string.player_playing_err);
                    activity.finish();
                }
            }
            // Kept outside the liveness check, so isPreparePlaying is cleared and the child view
            // refreshed even when the activity is finishing; later resumes can then start a new
            // task.
            if (activity != null) {
                activity.isPreparePlaying = false;
                activity.upDateChildMediaPlayDev(false);
            }
        }

        @Override
        protected void onTaskResult(Object result) {
            onConnectResult((Boolean) result);
        }

        @Override
        protected Object runInBackground(Object params) {
            return connectDevice(params);
        }
    }

    /**
     * Connects a given device, passed in by playDevice; it uses the strVideoPath that the caller
     * has already set and does not rebuild it.
     */
    static class DevicePlayTask extends ActivityTask {
        private CameraDevice device;

        public DevicePlayTask(LivePlayerActivity activity, CameraDevice device) {
            super(activity);
            this.device = device;
        }

        /**
         * Uses the same two-attempt startLive with a 500 ms pause, or the IP/port rewrite followed
         * by startApiLive, as LivePlayTask, but for the stored device. It returns false if the
         * activity is gone or finishing.
         */
        protected Boolean connectDevice(Object params) {
            LivePlayerActivity activity = (LivePlayerActivity) activityRef.get();
            boolean isSuccess = false;
            if (activity != null && !activity.isFinish) {
                if (activity.dev.apiType != 1) {
                    isSuccess = SdkManager.getInstance().liveMgr.startLive(device.getRealDev(), 1, "");
                    if (!isSuccess) {
                        TimeUtils.sleep(500);
                        isSuccess = SdkManager.getInstance().liveMgr.startLive(device.getRealDev(), 1, "");
                    }
                } else {
                    SdkManager.getInstance().devMgr.modifyDeviceIp(device);
                    SdkManager.getInstance().devMgr.modifyDevicePort(device);
                    isSuccess = SdkManager.getInstance().liveMgr.startApiLive(device, 1);
                }
            }
            return isSuccess;
        }

        /**
         * On success it resets the player to the stored device's port and plays strVideoPath from
         * 0 in live type; on failure it shows a toast and finishes. isPreparePlaying is cleared
         * only inside the liveness check.
         */
        protected void onConnectResult(Boolean result) {
            LivePlayerActivity activity = (LivePlayerActivity) activityRef.get();
            if (activity != null && !activity.isFinish && !activity.isFinishing() && !activity.isDestroy()) {
                if (result) {
                    if (activity.mediaCtrl != null) {
                        activity.mLib.reset();
                        activity.mLib.setPort(device.getRealDev().port);
                        activity.mediaCtrl.play(activity.strVideoPath, 0);
                        ((ExtendedMediaCtrl) activity.mediaCtrl).switchPlayType(CropFileBean.CropFileType.live, false);
                    }
                } else {
                    ToastUtils.showLong(R.string.player_playing_err);
                    activity.finish();
                }
                activity.isPreparePlaying = false;
            }
        }

        @Override
        protected void onTaskResult(Object result) {
            onConnectResult((Boolean) result);
        }

        @Override
        protected Object runInBackground(Object params) {
            return connectDevice(params);
        }
    }

    private void doShowGuideLivePlayerLand() {
        if(cropView != null && !(Boolean) PrefsStore.get("land_liveplayeractivity_tagboolean", Boolean.valueOf(false))) {
            try {
                PrefsStore.put("land_liveplayeractivity_tagboolean", true);
                getMediaCtrl().show();
                UiFlags.isGuideShowing = true;
                enableAutoGrivate(false, true);
                View anchor = cropView;
                new GuideView.Builder(LivePlayerActivity.this, R.layout.guide_liveplayer_crop_layout).anchor(anchor, R.id.iv_guide_icons_cut, R.id.llyt_cut).setOnDismissListener(new GuideView.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        enableAutoGrivate(true, false);
                        UiFlags.isGuideShowing = false;
                    }
                }).show();
            } catch (Throwable e) {
                enableAutoGrivate(true, false);
                UiFlags.isGuideShowing = false;
            }
        }

    }
    /**
     * Called from onDestroy; it dismisses and forgets the dialog only while it is showing.
     */
    private void closeH265SettingDialog() {
        if(mH265SettingDialog != null && mH265SettingDialog.isShowing()) {
            mH265SettingDialog.dismiss();
            mH265SettingDialog = null;
        }
    }

    /**
     * Builds an anonymous VTask: its pre step creates the update handler, its background step
     * waits for any update prompt, and its post step may build the H.265 dialog. An existing
     * dialog makes this return at once.
     */
    private void showSettingH265Dialog() {
        if(mH265SettingDialog != null) {
            return;
        }
        new VTask() {

            @Override
            protected void doPre() {
                if(mUpdateCheckHandler == null) {
                    mUpdateCheckHandler = new UpdateHandler(VApplication.getContext(), null);
                }
            }

            /** 等待升级提示框关闭 */
            protected Boolean waitUpdateDialog(Void params) {
                // Polls every 500 ms while the update dialog is showing and the wait view is not
                // gone. The loop ends when the prompt closes or the video appears, and it always
                // yields true.
                while(mUpdateCheckHandler.updateDialog != null && mUpdateCheckHandler.updateDialog.isShowing() &&
                        playerWaitView.getVisibility() != View.GONE) {
                    VThreadUtil.sleep(500);
                }
                return true;
            }

            protected void showH265Dialog(Boolean waitResult) {
                // The dialog needs all of these: the activity on screen, hardware H.265 decoding
                // available, a codec value other than 0 and 1 (openH265 stores 1 on success), no
                // update prompt flagged, and arrival from device search.
                if(isActivityShow() && ConnectionManager.hardDecodeState == ConnectionManager.DECODE_SUPPORT_H265 && dev.param.videoCodec != 0 &&
                        dev.param.videoCodec != 1 && !mUpdateCheckHandler.isShowUpdate &&
                        getIntent().getBooleanExtra(IS_FROM_DEVICE_SEARCH, false)) {
                    mH265SettingDialog = new ConfirmDialog(LivePlayerActivity.this, getString(R.string.h265_dialog_content), 2);
                    mH265SettingDialog.setCancelText(getString(R.string.h265_dialog_cancel_text));
                    mH265SettingDialog.setConfirmText(getString(R.string.h265_dialog_confirm_text));
                    mH265SettingDialog.setOnCancelListener(new ConfirmDialog.OnCancelListener() {

                        @Override
                        public void onCancel() {
                            mH265SettingDialog.dismiss();
                        }
                    });
                    mH265SettingDialog.setOnConfirmListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mH265SettingDialog.dismiss();
                            // A device that cannot switch frequency gets only a toast, posted
                            // through runOnUi, and no command is sent.
                            if(!DeviceUtils.canSwitchFrequency(dev)) {
                                runOnUi(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.not_switch_frequency);
                                    }
                                });
                                return;
                            }
                            // The switch time is saved before openH265 sends the command, and only
                            // when the device utility says it is needed.
                            if(DeviceUtils.isNeedSaveSwitchTime(dev)) {
                                DeviceUtils.saveSwitchTime(System.currentTimeMillis());
                            }
                            openH265();
                        }
                    });
                    mH265SettingDialog.show();
                }
            }

            @Override
            protected Object doBackground(Object params) {
                return waitUpdateDialog((Void) params);
            }

            @Override
            protected void doPost(Object result) {
                showH265Dialog((Boolean) result);
            }
        };
    }

    /**
     * Builds an anonymous VTask whose background step sends a camera command with video_codec set
     * to h265. Its post step stores codec 1 on fault number 0, or shows a failure toast otherwise.
     */
    private void openH265() {
        new VTask() {

            @Override
            protected Object doBackground(Object params) {
                return setVideoCodecH265((Void) params);
            }

            protected void onSetCodecResult(Integer result) {
                if(result.intValue() == 0) {
                    // Storing 1 here makes isShowH265Warn true on devices without hardware H.265
                    // decoding, so updateH265Warn can then show the warning.
                    dev.param.videoCodec = 1;
                    updateH265Warn();
                } else {
                    ToastUtils.showLong(getString(R.string.comm_msg_set_failed));
                }
            }

            @Override
            protected void doPost(Object result) {
                onSetCodecResult((Integer) result);
            }

            protected Integer setVideoCodecH265(Void params) {
                CameraCommand cmd = new CameraCommand();
                cmd.params.put("video_codec", "h265");
                return SdkManager.getInstance().devMgr.sendCommand(dev, cmd).faultNo;
            }
        };
    }

    /**
     * Called from onCreate. It rebuilds the preview track, registers this activity for the message
     * ids that msgArrival and onMsg switch on, resets the control if there is one and refreshes
     * the rear camera views from dev.
     */
    private void onInit() {
        reInitPreviewMapTrack();
        // 注册消息监听
        SdkManager.getInstance().devMgr.register(262145, this);
        SdkManager.getInstance().devMgr.register(262148, this);
        SdkManager.getInstance().devMgr.register(264449, this);
        SdkManager.getInstance().devMgr.register(264452, this);
        SdkManager.getInstance().devMgr.register(265221, this);
        SdkManager.getInstance().devMgr.register(1114114, this);
        SdkManager.getInstance().devMgr.register(1114115, this);
        SdkManager.getInstance().devMgr.register(262152, this);
        SdkManager.getInstance().devMgr.register(327683, 100, this);
        SdkManager.getInstance().recordMgr.register(RecordManager.MSG_RECORD_STOPPED, this);
        SdkManager.getInstance().recordMgr.register(RecordManager.MSG_RECORD_STARTED, this);
        SdkManager.getInstance().fileMgr.register(198145, this);
        SdkManager.getInstance().networkMgr.register(327936, this);
        SdkManager.getInstance().liveMgr.register(851970, this);
        SdkManager.getInstance().liveMgr.register(851971, this);
        SdkManager.getInstance().liveMgr.register(53252, this);
        trackMgr.register(TrackManager.MSG_GPS_POINT, this);
        trackMgr.register(721154, this);
        trackMgr.register(721155, this);
        trackMgr.register(720898, this);
        trackMgr.register(720897, this);
        trackMgr.register(721157, this);
        // mediaCtrl can still be null here; when it exists, its state is reset before the first
        // playback.
        if(mediaCtrl != null) {
            mediaCtrl.resetCtrl();
        }
        // Rear camera state and connection are drawn from dev at once; messages 327936 and 262152
        // refresh them later.
        frameSurfaceView.updateRearCamState(dev);
        frameSurfaceView.updateRearCamConnect(dev);
    }

    /**
     * 播放设备
     */
    private void playDevice(CameraDevice dev) {
        // Starts or restarts live playback of a device on request from the switch callback, the
        // network switch listener and the media control.
        if (isFinish) {
            return;
        }
        // The lock keeps two callers from both passing the isPreparePlaying test before either
        // sets it.
        synchronized (resumePlayingLock) {
            if (isPreparePlaying) {
                VLog.v(TAG, "isResumePlaying:" + isPreparePlaying);
                return;
            }
            if (mLib == null) {
                VLog.v(TAG, "mLib == null");
                return;
            }
            // A restart happens only when the player is idle or ended, or when a device or
            // resolution switch forced it. Both switch flags are cleared so that the next call
            // leaves a running stream alone.
            if (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_IDLE || mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_END || isSwitchDevice || isSwitchResolution) {
                VLog.v(TAG, "network resume play to live.");
                isSwitchDevice = false;
                isSwitchResolution = false;
                // onResume sets playMode 1 for live. Live mode starts a DevicePlayTask and holds
                // isPreparePlaying; any other mode asks the control to replay with -1.
                if(((ExtendedMediaCtrl)mediaCtrl).playMode == 1){
                    isPreparePlaying = true;
                    playerVTask = new DevicePlayTask(LivePlayerActivity.this, dev);
                    playerVTask.start();
                }else {
                    ((ExtendedMediaCtrl)mediaCtrl).replay(-1L);
                }
            }
        }
    }

    /**
     * isFinish is set before release and super.finish, so background tasks and callbacks that
     * check it stop touching the views.
     */
    @Override
    public void finish() {
        isFinish = true;
        release();
        super.finish();
    }

    /**
     * Sets up the action bar, player and listeners. The screen stays open only when the real
     * device is connected; otherwise it finishes at the end.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.jac_player_title_live));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
        setTitleCenter(actionBar, getString(R.string.jac_player_title_live));
        // isFinish is already true when finish() ran earlier, for example from initMpLib when the
        // device was missing or disconnected.
        if (isFinish) {
            return;
        }
        if (AppConfig.isVBoxPlay()) {
            hideStatusBar();
        }
        mLib.setWaitView(playerWaitView);
        mLib.setScaleType(2);
        onInit();
        // devMgr holds a single device-state listener, which this replaces and onDestroy clears. A
        // disconnect of the device with the same uuid, compared ignoring case, stops the player,
        // shows a toast and finishes, unless the manager is switching devices.
        SdkManager.getInstance().devMgr.devStateListener = new DeviceListener() {
            @Override
            public void onDeviceDisconnected(CameraDevice device) {
                if (isFinish) {
                    return;
                }
                if (SdkManager.getInstance().devMgr.isSwitching) {
                    return;
                }
                if (dev != null && device.uuid.equalsIgnoreCase(dev.uuid) && mLib != null) {
                    mLib.stop();
                    ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getDisplayName()));
                    finish();
                }
            }

            @Override
            public void onDeviceConnected(CameraDevice device) {
            }
        };
        // Record status and the switch listener are set up only for a connected real device, then
        // the method returns; any other case falls through to finish.
        if (dev.getRealDev() != null && dev.getRealDev().isConnected) {
            setRecordStatusEnable(DeviceAbility.isSupportRecordStatus(dev) && dev.getRealDev().state.recordEnable);
            swihListener = new DeviceEventListener() {
                @Override
                public void onDeviceSwitched(CameraDevice device) {
                    // After a network device switch, the new real device is played and the child
                    // view is refreshed.
                    playDevice(device.getRealDev());
                    upDateChildMediaPlayDev(false);
                }

                @Override
                public void onNetChanged(NetInfo netInfo) {
                }

                @Override
                public void onDisconnected(boolean state) {
                    // On disconnect the child view is cleared with a null device.
                    upDateChildMediaPlayDev(true);
                }
            };
            return;
        }
        finish();
    }

    /**
     * Looks up the device from the extra_uuid and extra_bssid extras. A missing or disconnected
     * device finishes the activity and builds no player.
     */
    @Override
    protected void initMpLib() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
        dev = SdkManager.getInstance().devMgr.getDevice(uuid, bssid);
        if (dev == null || !dev.isConnected) {
            VLog.i(TAG, "initMpLib faild device uuid : " + uuid + ",bssid:" + bssid + " " + dev);
            finish();
        }else {
            // The device becomes the manager's current device only when there is none yet, so an
            // existing choice is kept.
            if (SdkManager.getInstance().devMgr.getCurrentDev() == null) {
                SdkManager.getInstance().devMgr.setCurrentDev(dev);
            }
            upDateChildMediaPlayDev(false);
            // One-to-one devices use frame mode 2 and the others use mode 1; msgArrival applies
            // the same rule on message 720897.
            if(DeviceAbility.isOneToOneMode(dev)){
                playerFrameLay.setFrameMode(2);
            }else {
                playerFrameLay.setFrameMode(1);
            }
            if(dev.apiType == 1){
                frameSurfaceView.isShowSubView = false;
            }
            isUseTcp = dev.getRealDev().isUseTcp();
            isSupportMp4 = dev.getRealDev().isSupportMp4();
            VLog.v(TAG, "---device version :" + dev.version + ",dev api type:" + dev.apiType +
                    "isUseTcp:"+isUseTcp+",support mp4:"+isSupportMp4);
            // Same path rule as LivePlayTask: the IP address for TCP, the RTSP URL otherwise.
            strVideoPath = isUseTcp ? dev.getRealDev().ipAddr : dev.getRealDev().getRtspUrl();
            // Factory type 7 is tried first; a null result falls back to DefaultVideoPlayer, so
            // mLib is never null after this branch.
            mLib = PlayerFactory.create(mSurfaceView, this, 7, true);
            if(mLib == null) {
                mLib = new DefaultVideoPlayer(mSurfaceView, this, true);
            }
            mLib.setLiveMode(true);
            // Extra buffer and option settings apply only when the app config supports RTSP over
            // TCP.
            if (AppConfig.isSupportRtspTcp()) {
                mLib.setBufferTime(15);
                mLib.setOption(3, 2);
            }
            mLib.reset();
            mLib.setPort(dev.getRealDev().port);
            mLib.setAutoReconnect(true);
            mLib.setScaleType(1);
        }
    }

    /**
     * Inflates the live overlay into the control area and wires the control to the player and
     * frame views. The casts below need mediaCtrl to be an ExtendedMediaCtrl, and this method
     * creates one only for apiType 0.
     */
    @Override
    protected void initOsd() {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        mediaCtrlView = (LinearLayout) findViewById(R.id.control_surface_view);
        mediaCtrlView.removeAllViews();
        if (dev != null && !isFinish) {
            if (dev.apiType == 0) {
                mediaCtrlView.addView(inflater.inflate(R.layout.player_live_osd_vy, null));
                cropView = (ImageView) mediaCtrlView.findViewById(R.id.menu_player_crop_btn);
                mediaCtrl = new LiveMediaCtrl(this, mLib, mediaCtrlView);
                ((LiveMediaCtrl) mediaCtrl).setVerShowView(frameVerShow);
            }
            ((ExtendedMediaCtrl) mediaCtrl).setDevice(dev);
            mediaCtrl.initCtrl();
            ((MediaCtrlLineLayouter) mediaCtrlView).setMediaCtrl(mediaCtrl);
            ((MediaCtrlLineLayouter) mediaCtrlView).setmFrameSurfaceView(frameSurfaceView, frameVerShow, frameHorShow);
            // The wait view stays up until asynMsgExt hides it on a player event, or until the
            // 40-second timeout closes the screen.
            playerWaitView.setVisibility(View.VISIBLE);
            // Switch-device button handler. arg is an Integer index: 1 keeps the child view and
            // any other value clears it. The TCP and MP4 flags are reread, and the player is
            // rebuilt only if either one changed. isSwitchDevice then makes playDevice restart
            // even while playing.
            mediaCtrl.setBtnSwitchDevCallback(new ResultCallback() {
                @Override
                public Object onResult(Object arg) {
                    if (dev != null) {
                        VLog.d(TAG, "setBtnSwitchDevCallback:dev:" + dev.devName);
                        int index = (Integer) arg;
                        isSwitchDevice = true;
                        boolean oldUseTcp = isUseTcp;
                        boolean oldSupportMp4 = isSupportMp4;
                        isUseTcp = dev.getRealDev().isUseTcp();
                        isSupportMp4 = dev.getRealDev().isSupportMp4();
                        // 传输方式或格式变化时需要重建播放器
                        boolean needNewPlayer = !(oldUseTcp == isUseTcp && oldSupportMp4 == isSupportMp4);
                        strVideoPath = isUseTcp ? dev.getRealDev().ipAddr : dev.getRealDev().getRtspUrl();
                        if (index == 1) {
                            upDateChildMediaPlayDev(false);
                        } else {
                            upDateChildMediaPlayDev(true);
                        }
                        if (needNewPlayer) {
                            // The rebuilt player uses factory type 6, gets the new device's port,
                            // and gets a start percent of 10 only on the model that isMini3
                            // matches.
                            mLib = PlayerFactory.create(mSurfaceView, LivePlayerActivity.this, 6, true);
                            mLib.reset();
                            mLib.setPort(dev.getRealDev().port);
                            setPercent2Start(10);
                            mLib.setAutoReconnect(true);
                        }
                        playDevice(dev.getRealDev());
                    }
                    return null;
                }
            });
        }
    }

    public void playDeviceByMediaCtrller(CameraDevice dev) {
        playDevice(dev);
    }

    /**
     * The switch listener is added before super.onResume. If dev is connected and reachable by
     * BSSID, an idle or ended player gets a LivePlayTask unless one is already pending, and a
     * paused player is resumed.
     */
    @Override
    public void onResume() {
        if(!isFinish){
            netMgr.addSwitchListener(swihListener);
        }
        super.onResume();
        if (!isFinish && dev.isConnected) {
            boolean isConnected = netMgr.isConnectedByBssid(dev);
            VLog.v(TAG, "dev.bssid:" + dev.bssid + ",isConnectedByBSSID(dev.bssid):" + isConnected + ",play status:" + (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_IDLE || mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_END));
            if (isConnected && (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_IDLE || mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_END)) {
                // The same lock as playDevice, so a resume cannot start a task alongside a
                // switch-driven one.
                synchronized (resumePlayingLock) {
                    if (isPreparePlaying) {
                        VLog.v(TAG, "isResumePlaying:" + isPreparePlaying);
                        return;
                    }
                    isPreparePlaying = true;
                    onResumePlayVTask = new LivePlayTask(LivePlayerActivity.this);
                    onResumePlayVTask.start();
                }
            } else if (mLib.getStatus() == VideoPlayer.PlayerStatus.PLAYER_PAUSE) {
                mLib.resume();
            }
            // Asks an associated device for rear camera info off the UI thread, then refreshes the
            // child view on the UI thread when the runnable ends.
            new VRunnable("query_rear_cam_state") {
                @Override
                public void vrun() {
                    if (dev.isAssociated()) {
                        CommandSender.send(dev, CommandType.DEV_GET_REAR_CAM_CONNECT_INFO, null);
                    }
                }

                @Override
                protected void onEnd() {
                    super.onEnd();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            upDateChildMediaPlayDev(false);
                        }
                    });

                }
            }.start();
            netMgr.addSwitchListener(swihListener);
            // While dev is sharing and allowed to share, the share user list shows and the
            // one-second duration timer runs; otherwise both are turned off. This needs a map
            // view.
            if (this.dev.shareState.isSharing() && this.dev.canShare() && frameMapView != null) {
                frameMapView.setShareUserListVisibility(true);
                startShareTimeCounter();
            } else if (frameMapView != null){
                frameMapView.setShareUserListVisibility(false);
                stopShaTimeCountTimer();
            }

            // A wait view left visible from onPause or initOsd restarts the 40-second timeout.
            if(playerWaitView.getVisibility() == View.VISIBLE){
                startWaitTimmer();
            }

            if (frameMapView != null) {
                frameMapView.setmActivity(this);
            }
            // When the mailbox flag is false, the service is enabled, stopped and started again to
            // restart it.
            if (!ShakeHandsService.mailboxActive) {
                VLog.i(TAG, "the mailbox is not alive,restart it.");
                Intent intent = new Intent(this, ShakeHandsService.class);
                ShakeHandsService.setEnable(true);
                stopService(intent);
                startService(intent);
            }
            // The action bar shows only outside full screen; landscape also hides the status bar.
            if(!frameSurfaceView.isFullScreen){
                showGuideLivePlayerPortActivity();
                actionBar.show();
            }else {
                actionBar.hide();
            }
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                hideStatusBar();
            }

            SdkManager.getInstance().devMgr.notifyMsg(17825811, (Object) this);
            // Runs after the resume work so that its background wait sees the current wait view
            // and update prompt.
            showSettingH265Dialog();
            //设置为直播模式
            ((LiveMediaCtrl)mediaCtrl).playMode = 1;
            // The H.265 warning and tag are refreshed after playMode is set to 1, because both
            // read playMode.
            updateH265Warn();
            updatePlaybackH265();
        }else {
            VLog.v(TAG, "onResume dev.isConnected:" + dev.isConnected);
        }

    }

    /**
     * Called from finish. It stops the wait timer, clears the child view and unregisters from the
     * device, file, track and network managers; onDestroy repeats most of these.
     */
    @Override
    public void release() {
        super.release();
        stopWaitViewTimer();
        upDateChildMediaPlayDev(true);
        SdkManager.getInstance().devMgr.unregister(this);
        SdkManager.getInstance().fileMgr.unregister(198145, this);
        SdkManager.getInstance().trackMgr.unregister(this);
        SdkManager.getInstance().networkMgr.unregister(this);
    }

    /**
     * Stops the player and shows the loading wait view again, so the next resume starts from a
     * waiting state; statistic flags reset so the next visit counts again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isFinish) {
            mLib.stop();
            stopWaitViewTimer();
            playerWaitText.setText(getString(R.string.comm_loading));
            playerWaitView.setVisibility(View.VISIBLE);
        }
        netMgr.removeSwitchListener(swihListener);
        resetStatisticFlag();
    }

    /**
     * Cancels the share timer, unregisters from every manager used, clears the global device-state
     * listener, closes the H.265 dialog and restores downloads for the models that need it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopShaTimeCountTimer();
        SdkManager.getInstance().devMgr.unregister(this);
        SdkManager.getInstance().fileMgr.unregister(this);
        SdkManager.getInstance().trackMgr.unregister(this);
        SdkManager.getInstance().devMgr.devStateListener = null;
        netMgr.removeSwitchListener(swihListener);
        SdkManager.getInstance().liveMgr.unregister(this);
        SdkManager.getInstance().recordMgr.unregister(this);
        closeH265SettingDialog();
        restoreOtherResourceDownloading();
    }

    /**
     * 停止分享倒计时器
     */
    private void stopShaTimeCountTimer() {
        if (shareTimeCountTimer != null) {
            shareTimeCountTimer.cancel();
            shareTimeCountTimer = null;
        }
    }

    /** 开始分享时长计时 */
    private void startShareTimeCounter() {
        // The earlier timer is cancelled first, so repeated share messages never stack timers.
        stopShaTimeCountTimer();
        shareTimeCountTimer = new VTimer("share_time_counter");
        shareTimeCountTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs every SHARE_TIME_PERIOD, 1000 ms, from the start: it adds one period to the
                // manager's current device share duration, then posts the view refresh to the
                // global UI handler.
                SdkManager.getInstance().devMgr.getCurrentDev().shareState.shareInfo.shareDurationAdd(SHARE_TIME_PERIOD);
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        frameHorShow.updateShareDuration();
                        frameSurfaceView.updateShareTime();
                    }
                });
            }
        }, 0, SHARE_TIME_PERIOD);
    }

    private void updateOverlay(PlaybackInfo playTrack) {

    }

    private void updateOverlayLiveCache() {

    }

    /** 初始化preview轨迹相关 */
    private void reInitPreviewMapTrack() {
        // Without a map view there is nothing to draw, so the method returns before any track
        // work.
        if (frameMapView == null) {
            return;
        }
        playerFrameLay.updateFrameViewDelayed(trackMgr.gpsStatus, true);

        // The key is Integer.MAX_VALUE seconds in milliseconds, the same limit onMsg uses to tell
        // a usable time from an unusable one.
        this.playTrack = trackMgr.getTrack(2147483647000L);
        frameMapView.setTrackList(trackMgr.getTrackList());
        frameMapView.setListener(this.playTrack);
        frameSurfaceView.setTrack(this.playTrack);
        new VRunnable("live_map_init_thread") {
            @Override
            public void vrun() {
                updateOverlayLiveCache();
                updateOverlay(LivePlayerActivity.this.playTrack);
            }
        }.start();
    }

    /**
     * For devices other than apiType 0, only a nonzero error ends the screen. For an associated
     * apiType 0 device, an end event from another URL or port is ignored, after restoring the real
     * device if a switch left it changed.
     */
    @Override
    public void playEnd(int error, Bundle e) {
        if (dev == null || dev.apiType != 0) {
            if (error != 0) {
                super.playEnd(error, e);
                finish();
            }
            return;
        }
        if (dev.isAssociated()) {
            String playingurl = "";
            int playingport = 0;
            if (e != null) {
                playingurl = e.getString("playingurl", "");
                playingport = e.getInt("playingport", 0);
            }
            VLog.v(TAG, "playingIp=" + playingurl + ",playingPort=" + playingport);
            // Example: dev at one IP and port 554 with the event reporting port 8554 means another
            // stream ended, so the activity stays open.
            if (!playingurl.equals(dev.ipAddr) || playingport != dev.port) {
                if (!dev.getRealDev().equals(dev)) {
                    dev.restoreRealDev();
                }
                return;
            }
        }

        super.playEnd(error, e);
        finish();
    }

    // 实时监控GPS点处理
    @SuppressWarnings("deprecation")
    @Override
    public void onMsg(int what, Object obj) {
        // obj is a device time in milliseconds. Below 0x7fffffff seconds it is treated as a GPS
        // time and shifted by the zone offset; at or above it the date is unusable and the display
        // falls back to the phone clock.
        switch (what) {
            case android.R.attr.label:
                long systemTime = (Long) obj;
                // Example: 1600000000000 ms is 1.6e9 s, below 2147483647, so TIMEZONE_OFFSET is
                // subtracted.
                if (systemTime / 1000 < 0x7fffffff) {
                    // GPS 定位的时间
                    systemTime -= TIMEZONE_OFFSET;
                }
                // The track is looked up again only when the time leaves the current track's span,
                // so steady updates inside one track skip the lookup.
                if (playTrack == null || systemTime < playTrack.startTime || playTrack.startTime + playTrack.duration < systemTime) {
                    playTrack = trackMgr.getTrack(systemTime);
                    updateOverlay(playTrack);
                }
                final GpsPoint gpsPoint = trackMgr.getGpsPoint(systemTime);
                VLog.v(TAG, "GpsRmcInfo " + systemTime + " " + TimeUtils.formatFull(systemTime, true) + gpsPoint);
                boolean hasPtolemDate = systemTime / 1000 >= 0x7fffffff;
                final boolean dateUnusable = hasPtolemDate;
                final long playTime = hasPtolemDate ? System.currentTimeMillis() : systemTime;
                // Views change on the UI thread. A known GPS point updates the track views;
                // without one, a usable date updates the play time on all three views.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGpsStatus(dateUnusable,playTrack);
                        if(gpsPoint != null && frameMapView != null){
                            frameHorShow.updateTrackData(gpsPoint);
                            if (frameMapView != null) {
                                frameMapView.onStatusChanged(gpsPoint);
                            }
                            frameSurfaceView.updateGps(gpsPoint);
                        }else if(!dateUnusable && frameMapView != null){
                            frameHorShow.setPlayTime(playTime);
                            if (frameMapView != null) {
                                frameMapView.setPlayTime(playTime);
                            }
                            frameSurfaceView.setPlayTime(playTime);
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /** 是否是mini3 */
    private boolean isMini3() {
        // Compares the device's model name with one fixed string; setPercent2Start acts only when
        // they match.
        return DeviceUtils.getModelName(dev).equals("Camly Mini3");
    }

    private void setPercent2Start(int percent) {
        if(isMini3()){
            mLib.setStartPercent(percent);
        }
    }

    /**
     * Shows the warning when the device codec is 1 and the hardware cannot decode H.265. In
     * playMode 2 the current file must also be H.265.
     */
    private boolean isShowH265Warn(){
        VLog.v(TAG, "dev.param.video_codec = " + dev.param.videoCodec + ", supportHardDecode = " + ConnectionManager.hardDecodeState);
        if(((LiveMediaCtrl)mediaCtrl).playMode == 2){
            return dev.param.videoCodec == 1 && ConnectionManager.hardDecodeState == ConnectionManager.DECODE_NOT_SUPPORT_H265 &&
                    ((LiveMediaCtrl)mediaCtrl).isH265File();
        }
        return dev.param.videoCodec == 1 && ConnectionManager.hardDecodeState == ConnectionManager.DECODE_NOT_SUPPORT_H265;
    }

    /**
     * The tag shows only in playMode 2, when the device codec is not 1, the hardware cannot decode
     * H.265 and the current file is H.265.
     */
    private boolean isShowH265Tag(){
        VLog.v(TAG, "tag dev.param.video_codec = " + dev.param.videoCodec + ", supportHardDecode = " + ConnectionManager.hardDecodeState);
        return ((LiveMediaCtrl)mediaCtrl).playMode == 2 && dev.param.videoCodec != 1
            && ConnectionManager.hardDecodeState == ConnectionManager.DECODE_NOT_SUPPORT_H265 &&
                ((LiveMediaCtrl)mediaCtrl).isH265File();
    }

    /**
     * Portrait toggles the warning on the vertical frame. Landscape with a warning shows the
     * controls and icon, posts showH265Warn for when the activity is visible, and returns. Every
     * other path hides the landscape icon and the control's warning.
     */
    private void updateH265Warn(){
        if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
            if(isShowH265Warn()){
                frameVerShow.showH265Warn();
            }else {
                frameVerShow.hideH265Warn();
            }
        }else {
            if (isShowH265Warn()) {
                mediaCtrl.show();
                mediaCtrl.ctrlView.findViewById(R.id.iv_h265_warn).setVisibility(View.VISIBLE);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityShow()) {
                            ((LiveMediaCtrl)mediaCtrl).showH265Warn();
                        }
                    }
                });
                return;
            }
        }
        mediaCtrl.ctrlView.findViewById(R.id.iv_h265_warn).setVisibility(View.GONE);
        ((LiveMediaCtrl)mediaCtrl).hideH265Warn();
    }

    /**
     * Every message is handled on the UI thread through uiHandler, and the method always returns
     * false.
     */
    @Override
    public boolean msgArrival(final int msgType, final Object arg) {
        // UI操作
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                switch (msgType) {
                    case 53252:
                        VLog.v(TAG, "receive notify h265 setting = " + String.valueOf(arg));
                        // Stores the codec the device reports, which later H.265 checks read.
                        dev.param.videoCodec = (Integer) arg;
                        break;
                    case 198145:
                        showCaptureThumb((String) arg);
                        break;
                    case 262145:
                        // A post-cam device only gets a toast; any other device falls through into
                        // the finish cases below.
                        ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), ((CameraDevice) arg).getDisplayName()));
                        if(((CameraDevice)arg).isPostCamDev()){
                            VLog.v(TAG, "PostCamDev don't finish");
                            return;
                        }
                    case 262148:
                    case 327683:
                        finish();
                        break;
                    case 262152:
                        if (frameSurfaceView != null) {
                            frameSurfaceView.updateRearCamConnect(dev);
                        }
                        break;
                    case 264449:
                        // A null arg counts as false, and the icon also needs the device to
                        // support record status.
                        setRecordStatusEnable(DeviceAbility.isSupportRecordStatus(dev) && arg != null && (Boolean) arg);
                        break;
                    case 264452:
                        mStatusView.setWarnInfo(true,getString(R.string.dev_battery_exhausted));
                        break;
                    case 265221:
                        mediaCtrl.autoPlayDevice();
                        break;
                    case 327936:
                        if (frameSurfaceView != null) {
                            frameSurfaceView.updateRearCamState(dev);
                        }
                        break;
                    case 720897:
                        // Frame mode and GPS status are updated only during live play.
                        if (mediaCtrl != null && mediaCtrl.isLive()) {
                            if(DeviceAbility.isOneToOneMode(dev)){
                                playerFrameLay.setFrameMode(2);
                            }else {
                                playerFrameLay.setFrameMode(1);
                            }
                            VLog.v(TAG, "GlobalMsgID.GPS_STATE_CHANGE updateFrameView ");
                            playerFrameLay.updateFrameView(arg == null ? null : (DeviceStatus) arg);
                        }
                        break;
                    case 720898:
                        if (mediaCtrl != null && arg != null) {
                            // Live GPS points update the map, the horizontal frame and the surface
                            // view, and need a map view.
                            if (mediaCtrl.isLive() && frameMapView != null) {
                                if (frameMapView != null) {
                                    frameMapView.onStatusChanged((GpsPoint)arg);
                                }
                                frameHorShow.updateTrackData((GpsPoint)arg);
                                frameSurfaceView.updateGps((GpsPoint)arg);
                            }
                        }
                        break;
                    case TrackManager.MSG_GPS_POINT:
                        if(frameMapView == null){
                            return;
                        }

                        // With a track held, only an event for that same track refreshes the
                        // views. With none, live mode rebuilds the preview track.
                        if (playTrack != null) {
                            if(playTrack.equals(arg)){
                                frameHorShow.setTrackInfo(playTrack);
                                frameMapView.setListener(playTrack);
                                frameSurfaceView.setTrack(playTrack);
                            }
                            break;
                        }

                        if(mediaCtrl.isLive()){
                            reInitPreviewMapTrack();
                        }
                        break;
                    case 721154:
                        if(frameMapView == null){
                            return;
                        }
                        GpsTrackBean gpsTrackBean = (GpsTrackBean)arg;
                        break;
                    case 721155:
                        updateOverlayLiveCache();
                        break;
                    case 721157:
                        if(frameMapView == null){
                            return;
                        }
                        break;
                    case 851970:
                    case 851971:
                        // arg is the new play type: playback clears the child view and live sets
                        // it, and then the H.265 warning and tag are refreshed.
                        CropFileBean.CropFileType eType = (CropFileBean.CropFileType) arg;
                        boolean isShow = eType == CropFileBean.CropFileType.playback;
                        upDateChildMediaPlayDev(isShow);
                        updateH265Warn();
                        updatePlaybackH265();
                        break;
                    case 1114114:
                        // Same share rule as onResume, plus a refresh of the share user list and
                        // the control's share view.
                        if (dev.shareState.isSharing() && dev.canShare() && frameMapView != null) {
                            frameMapView.setShareUserListVisibility(true);
                            frameMapView.refreshShareUsers();
                            startShareTimeCounter();
                        } else if (frameMapView != null) {
                            frameMapView.setShareUserListVisibility(false);
                            stopShaTimeCountTimer();
                        }
                        ((LiveMediaCtrl) mediaCtrl).updateShareView();
                        break;
                    case RecordManager.MSG_RECORD_STOPPED:
                        // After a recording stops, the share user list is refreshed when a map
                        // view exists.
                        if(frameMapView == null){
                            return;
                        }
                        frameMapView.refreshShareUsers();
                        break;
                    default:
                        break;
                }
            }
        });
        return false;
    }

    /**
     * Handles player events. 10 hides the wait view, and 515 hides it if it is visible and clears
     * buffering. In playMode 2, 259 shows or schedules hiding of the buffering view. 0, 260 and
     * 274 reach statisticOperation, and any other id returns.
     */
    @Override
    protected void asynMsgExt(Message msg) {
        if (isFinish) {
            return;
        }
        long delayMills = 1500;
        switch (msg.what) {
            case 0:
                break;
            case 10:
                showWaitPage(false, "");
                return;
            case 515:
                if(playerWaitView.getVisibility() == View.VISIBLE){
                    showWaitPage(false, "");
                }
                isBuffering = false;
                return;
            case 259:
                if(((ExtendedMediaCtrl)mediaCtrl).playMode == 2){
                    if (msg.obj != null ) {
                        final Bundle bundle = (Bundle) msg.obj;
                        final int value = bundle.getInt("cache_value");
                        // Example: cache_value 100 queues message 515 after 1500 ms to hide the
                        // wait view; a later 259 with 60 removes that pending 515 and shows
                        // buffering instead.
                        if (value >= 100) {
                            if(playerWaitView.getVisibility() == View.VISIBLE){
                                uiHandler.sendEmptyMessageDelayed(515, delayMills);
                            }
                        }else {
                            uiHandler.removeMessages(515);
                            if (playerWaitView.getVisibility() != View.VISIBLE) {
                                showWaitPage(true, getString(R.string.play_buffering));
                            }
                        }
                    } else {
                        showWaitPage(true, getString(R.string.play_buffering));
                    }
                    isBuffering = true;
                }
                return;
            case 260:
            case 274:
                VLog.v(TAG, "start___player:  " + msg.what);
                break;
            default:
                return;
        }
        statisticOperation();
    }

    /**
     * Cancels any earlier timer, then schedules one WaitTimeoutTask PLAYBACK_BUFFER_WAIT_TIME ms
     * ahead.
     */
    private void startWaitTimmer() {
        stopWaitViewTimer();
        waitTimer = new VTimer("wait_show_timer");
        WaitTimeoutTask task = new WaitTimeoutTask(LivePlayerActivity.this);
        waitTimer.schedule(task, PLAYBACK_BUFFER_WAIT_TIME);
    }

    public void stopWaitViewTimer(){
        VLog.v(TAG, "stop wait Timer.");
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }

    /**
     * true starts the timeout and shows the wait view with info; false hides it and cancels the
     * timeout.
     */
    private void showWaitPage(boolean status, String info) {
        if(status){
            startWaitTimmer();
            playerWaitText.setText(info);
            playerWaitView.setVisibility(View.VISIBLE);
        }else{
            playerWaitText.setText(info);
            playerWaitView.setVisibility(View.GONE);
            stopWaitViewTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaCtrl.setTimeRange(2147483647L, 0L);
        // Clearing isShowUpdate lets the next showSettingH265Dialog go ahead once no update prompt
        // is flagged.
        if(mUpdateCheckHandler != null) {
            mUpdateCheckHandler.isShowUpdate = false;
        }
    }

    /**
     * isStop clears the child view. Otherwise the device must be connected, associated and able to
     * switch. The child is the associated device when the real device is dev itself, and dev when
     * the real device is another one.
     */
    public void upDateChildMediaPlayDev(boolean isStop) {
        VLog.v(TAG, "upDateChildMediaPlayDev;isStop:" + isStop);
        if (isStop) {
            frameSurfaceView.setChildDev(null);
            return;
        }
        if (dev == null) {
            return;
        }
        VLog.v(TAG, "upDateChildMediaPlayDev;isStop:" + isStop + "dev:" + dev + "isConnected:" + dev.isConnected+"isAssociated:"+dev.isAssociated()+"dev.isSupportSwitch()"+dev.isSupportSwitch());
        if (!dev.isConnected || !dev.isAssociated() || !dev.isSupportSwitch()) {
            frameSurfaceView.setChildDev(null);
            return;
        }
        CameraDevice childDev = dev;
        // Example: with dev playing itself, the child view gets dev.getAssocDev(); after a switch
        // to the associated device, it gets dev.
        if (childDev.getRealDev().equals(dev)) {
            childDev = dev.getAssocDev();
        }
        CameraDevice updateDev = childDev;
        VLog.v(TAG, "updateChildMediaPlayer" + updateDev);
        frameSurfaceView.setChildDev(updateDev);
    }

    public void setRecordStatusEnable(boolean enable){
        mStatusView.setRecordIconVisible(enable);
        mediaCtrl.setRecordEnable(enable);
    }

    /**
     * True only for connType 1 devices; any other type, or a null device, gives false.
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        if(dev != null && dev.connType == 1){
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the settings screen with the same extra_uuid and extra_bssid keys that initMpLib
        // reads.
        if (item.getItemId() == R.id.setting_menu) {
            Intent intent = new Intent(getContext(), DeviceSettingActivity.class);
            intent.putExtra("extra_uuid", dev.uuid);
            intent.putExtra("extra_bssid", dev.bssid);
            startActivity(intent);
            return true;
        }else if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGuideLivePlayerPortActivity(){
    }

    /**
     * Reapplies the real device's display mode and the SDK config, and refreshes the H.265 views
     * for the new orientation. Without VBox play, landscape hides the status bar and portrait
     * shows it.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	frameVerShow.setDisplayMode(dev.getRealDev().param.displayMode);
        ((LiveMediaCtrl)mediaCtrl).setDisplayMode(dev.getRealDev().param.displayMode);
        SdkManager.getInstance().configMgr.applyConfig(SdkManager.getInstance().configMgr.getConfig());

        int newOrietation = newConfig.orientation;
        updateH265Warn();
        updatePlaybackH265();
		if (!AppConfig.isVBoxPlay()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				hideStatusBar();
			} else {
				showStatusBar();
			}
		}
	}
	
    private void resetStatisticFlag() {
        isNeed2StatisticPreview = true;
        isNeed2StatisticPlayback = true;

    }

    /**
     * Counts preview or playback depending on mediaCtrl.isLive, at most once for each until
     * resetStatisticFlag runs.
     */
    private void statisticOperation() {
        if (mediaCtrl != null) {
            if (mediaCtrl.isLive()) {
                if (!isNeed2StatisticPreview) {
                    return;
                }
                isNeed2StatisticPreview = false;
                SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PREVIEW));
            } else {
                if (!isNeed2StatisticPlayback) {
                    return;
                }
                isNeed2StatisticPlayback = false;
                SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_PLAYBACK));
            }
        }
    }

    /**
     * Called from onDestroy. It acts only for two specific model names and a connected device: it
     * turns super download off in the background, resets and possibly resumes download tasks, and
     * restores the crop helpers.
     */
    private void restoreOtherResourceDownloading() {
        if(dev == null) {
            return;
        }
        if (dev.getRealDev() != null) {
            if (!"Camly miniONE".equals(DeviceUtils.getModelName(dev))
                    && !"Camly mix3".equals(DeviceUtils.getModelName(dev))) {
                return;
            }
            if (!dev.isConnected) {
                VLog.v(TAG, "!dev.isConnected return.");
                return;
            }
            VLog.v(TAG, "device is miniOne, restore other resource download");
            new VRunnable("setSuperDownloadEnable") {
                @Override
                public void vrun() {
                    SdkManager.getInstance().devMgr.setSuperDownloadEnable(dev.getRealDev(), false);
                }
            }.start();
            DownloadTask currentDevTask = SdkManager.getInstance().fileMgr.downloadMgr.getTask(dev.getRealDev());
            if (currentDevTask != null) {
                currentDevTask.reset();
            }
            // With super download flagged and a current task, that task resumes. The associated
            // pair's task also resumes, taken from dev when the real device is a post-cam device
            // and from the associated device otherwise; without an associated device, every
            // download restarts.
            if(dev.getRealDev().isSuperDownload && currentDevTask != null) {
                currentDevTask.resume();
                if(dev.hasAssocDev()) {
                    DownloadTask realDevtask;
                    if(dev.getRealDev().isPostCamDev()) {
                        realDevtask = SdkManager.getInstance().fileMgr.downloadMgr.getTask(dev);
                    }else {
                        realDevtask = SdkManager.getInstance().fileMgr.downloadMgr.getTask(dev.getAssocDev());
                    }
                    if(realDevtask != null) {
                        realDevtask.resume();
                    }
                }else {
                    //没有下载任务
                    VLog.i(TAG, "deviceDownloadMgr==null restart all");
                    try {
                        SdkManager.getInstance().fileMgr.downloadMgr.restartAll(null);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }
            CropVideoHelper currentHelper = SdkManager.getInstance().liveMgr.getCropHelper(dev.getRealDev());
            if (currentHelper != null) {
                currentHelper.restore(dev.getRealDev());
            }
            // Crop helpers follow the same rule: dev's helper when the real device is a post-cam
            // device, the associated device's helper otherwise.
            if(dev.hasAssocDev()) {
                CropVideoHelper realHelper;
                CameraDevice helperDev;
                if(dev.getRealDev().isPostCamDev()) {
                    realHelper = SdkManager.getInstance().liveMgr.getCropHelper(dev);
                    helperDev = dev;
                }else {
                    realHelper = SdkManager.getInstance().liveMgr.getCropHelper(dev.getAssocDev());
                    helperDev = dev.getAssocDev();
                }
                if(realHelper != null) {
                    realHelper.restore(helperDev);
                }
            }
        }
    }

    /**
     * Shows the playback H.265 tag on the vertical frame in portrait and on the horizontal frame
     * otherwise, using isShowH265Tag.
     */
    private void updatePlaybackH265(){
        if(getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT){
            if(isShowH265Tag()){
                frameVerShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
            }else {
                frameVerShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
            }
        }else {
            if (isShowH265Tag()) {
                frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.VISIBLE);
            } else {
                frameHorShow.findViewById(R.id.tv_playback_h265).setVisibility(View.GONE);
            }
        }
    }

    /**
     * An unusable date pushes the track manager's GPS status. Otherwise the status is 0 with no
     * track or no points, 3 for a file name that does not match, and 2 when the fifth group is at
     * least 2, else 1. Only a change is pushed, and the 3 case is never pushed.
     */
    private void updateGpsStatus(boolean hasPtolemDate,PlaybackInfo playTrack){
        // 判断GPS信号状态
        if (hasPtolemDate) {
            // GPS未定位
            playerFrameLay.updateFrameViewDelayed(trackMgr.gpsStatus,true);
        } else {
            if(playTrack == null || playTrack.pointCount <= 0){
                if(playSpanGpsStatus.status == 0){
                    return;
                }
                playSpanGpsStatus.status = 0;
            }else{
                String fileName = playTrack.fileName;
                // Example: GPS_12345678901234_60_5_3.txt matches and group 5 is "3", so the status
                // becomes 2.
                Pattern gpsFilePattern = Pattern.compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
                Matcher matcher = gpsFilePattern.matcher(fileName);
                if (!matcher.matches()) {
                    playSpanGpsStatus.status = 3;
                    return;
                }
                String strength = matcher.group(5);
                if (!StringUtils.isEmpty(strength) && Integer.parseInt(strength) >= 2) {
                    if(playSpanGpsStatus.status == 2){
                        return;
                    }
                    playSpanGpsStatus.status = 2;
                }else {
                    if(playSpanGpsStatus.status == 1){
                        return;
                    }
                    playSpanGpsStatus.status = 1;
                }
            }
            playerFrameLay.updateFrameViewDelayed(playSpanGpsStatus,true);
        }
    }
}
