/*
 * Plays a remote camera's live stream in a PLDroid PLVideoView and manages the preview session
 * around it: connecting, fetching the stream URL, retrying, daily preview-time limits, watcher
 * list, data-flow text, snapshots, microphone toggle and camera switch. onCreate resolves the
 * device and registers for SDK message ids; onResume lays out the screen and calls resumePreview,
 * which either plays a known URL or configures the player and runs checkDeviceStatus, then
 * fetchPlayUrl, then PlayUrlQueryTask, then restartPlayback. SDK messages arrive in msgArrival on
 * the caller's thread and are forwarded to the UI thread, while download and timer events go
 * through uiHandler messages. The static vodService and device fields are shared with the static
 * nested task, and onStop and onDestroy release the share, timers and registrations.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.sdk.bz.vod.service.RemoteCommandCallback;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.transfer.model.TransferError;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.RemoteFrameHorizontalShowView;
import com.bririrex.app.ui.player.RemoteFrameVerticalShowView;
import com.bririrex.app.ui.player.RemoteMediaCtrl;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.task.WeakActivityTask;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearListAdapter;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.dialog.LoadingDialog2;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;

/**
 * 七牛直播播放
 */
public class RemoteLiveQiniuPlayerActivity extends AbsActionbarActivity implements View.OnClickListener
{
    /**
     * Log tag for the activity; PlayUrlQueryTask logs with the same literal string instead of this
     * constant.
     */
    private static final String TAG = "RemoteLiveQiniuPlayerActivity";

    /** 在线用户List */
    private LinearLayoutForListView watcherList;
    /** 在线用户 */
    private TextView                watcherCountText;

    private ImageView micButton;
    /**
     * Last microphone state confirmed by the device, changed only through setMicMuted; the mic
     * button sends the opposite command of this value.
     */
    private boolean   micMuted   = false;
    private ImageView gpsStatusIcon;
    private ImageView locationModeButton;

    public final int tickInterval = 1000;
    /** 分享时长 */
    private TextView                timeText;

    /**
     * Rebuilt from the share user list every time initWatcherList runs, so each watcher update
     * replaces the whole adapter.
     */
    private LinearListAdapter<User> watcherAdapter;

    /**
     * Static, so the static nested PlayUrlQueryTask reads it without holding the activity;
     * assigned in initDevice and shared by every instance of this activity.
     */
    private static DeviceControlService      vodService;
    /**
     * Static for the same reason as vodService; looked up by uuid and bssid in initDevice, and
     * onCreate stops early when it is null.
     */
    private static CameraDevice                device;
    /**
     * Taken from device.vodDevice; onDestroy skips all cleanup when it is null, matching
     * initDevice, which finishes before registering anything in that case.
     */
    private VodDevice             vodDevice;

    /**
     * Device manager kept for its deviceDao, used in onCreate to persist the half-deactivated
     * timestamp.
     */
    private DebugConfig deviceManager;

    private TextView                networkFlowText;
    private TextView                trafficText;
    /**
     * Created in initOsdView from the inflated OSD view; it receives playerCallback, so snapshot
     * downloads report back through uiHandler.
     */
    private RemoteMediaCtrl mediaController;
    /**
     * full makes the player container fill its parent (landscape); half_top sizes it to the screen
     * width at 16:9 plus 20dp (portrait).
     */
    public enum LayoutMode {
        full,
        half_top
    }
    private LinearLayout                 playerTimeFlowLayout;
    private RemoteFrameHorizontalShowView horizontalShowView;
    private RemoteFrameVerticalShowView   verticalShowView;

    /**
     * The player widget; onDestroy stops it and sets it to null, which restartPlayback checks.
     */
    private PLVideoView                      videoView;
    /**
     * Captured only when the first frame renders; until then isPlaying returns false, so the
     * 5-second preview-time tick adds nothing.
     */
    private PLMediaPlayer mediaPlayer;
    private RelativeLayout videoPlayerLayout;
    private RelativeLayout mapLayout;
    private View                    loadingView;
    private View                    coverView;
    private TextView waitingText;
    private String waitingMessage;
    private RelativeLayout retryLayout;
    private RelativeLayout switchLayout;
    private ImageView switchButton;
    /**
     * Ticks every second while the stream plays, adding 1000 ms to the local share duration shown
     * in timeText.
     */
    private VTimer                shareTimer;

    private VTimer auxTimer;
    private VNetworkImageView captureImage;
    private DisplayMetrics          screenMetrics;
    private LinearLayout controlSurfaceLayout;

    /**
     * Set by any player error and cleared when rendering starts; while true the keep-or-leave
     * dialog is built but not shown or counted down.
     */
    private boolean hasPlayerError;
    /**
     * Total snapshot download length from the download onStart; progressMsg divides by it, and a
     * value of 0 or less shows 0% instead of dividing.
     */
    private long totalDuration;
    private SimpleDownProgress downProgress;
    private ImageView downCover;
    private DownloadCallback    playerCallback;

    /**
     * Set in finish() before the framework call, so PlayUrlQueryTask can drop its result even when
     * isFinishing() is not yet true.
     */
    protected boolean finishing = false;
    private boolean isLandscape = false;
    private ImageView centerLine;
    private ImageView fullScreenButton;
    /**
     * Allows exactly one delayed restart for the retryable error group; cleared once that retry is
     * used or once a frame renders.
     */
    private boolean firstRetry = true;
    /**
     * Set by the retry button; once set, rendering start no longer increments todayPreviewCount
     * for this activity.
     */
    private boolean userRetried = false;
    private LoadingDialog2 connectingDialog;
    private VTimer waitTimer;
    private String videoUrl;
    /**
     * Delay before the keep-or-leave dialog appears; armed in onPrepared and re-armed each time
     * the user chooses to keep watching.
     */
    private int timeShowDlgDelay = DeviceControlService.showDialogDelay;
    /**
     * Seconds left before the dialog closes the activity; exitCountdownTask decrements it and the
     * keep button resets it to 5.
     */
    private int dialogCountdown = 5;
    private ConfirmDialog keepOrLeaveDialog;

    /**
     * Set in onStop so the next resumePreview restarts the share timer; the first start comes from
     * onPrepared instead.
     */
    private boolean pendingResume = false;
    /**
     * Set by the retry button and consumed by the first connection message (2162690 or 2162692)
     * that msgArrival receives afterwards.
     */
    private boolean retryRequested = false;
    
    //消息常量定义
    private final int errorRetryMsg = 11;
    /**
     * what-codes handled by uiHandler; the preview-time tick uses the literal 10009 in both
     * onCreate and handleMessage.
     */
    private final int clearCaptureMsg = 6;
    private final int captureTimeoutMsg = 7;
    public final int progressMsg = 1;
    public final int durationMsg = 2;
    public final int refreshMsg = 4;
    public final int urlMsg = 5;    

    /** 长时间预览后提示继续观看或退出 */
    private Runnable showFlowDialogTask = new Runnable() {
        // Builds a new confirm dialog each run, replacing keepOrLeaveDialog; both buttons remove
        // the pending dialog and countdown tasks before acting, so neither can fire after a
        // choice.
        @Override
        public void run() {
            String keepOutStr = MessageFormat.format(getString(R.string.sim_card_flow_used_dlg_tip),
                                                     vodDevice.shareInfo.getFlowUsedStr());
            
            // The dialog text is fixed here; the flow string formatted above is not passed to the
            // dialog.
            keepOrLeaveDialog = DialogFactory.createConfirmDialog(RemoteLiveQiniuPlayerActivity.this,
                                                            "长时间预览易导致整车亏电，是否继续观看？");
            keepOrLeaveDialog.setLeftBtnText(getString(R.string.sim_card_flow_dlg_keep_txt));
            // The leave button shows the remaining seconds; exitCountdownTask rewrites it each
            // second while the dialog is showing.
            keepOrLeaveDialog.setRightBtnText(MessageFormat.format(getString(R.string.sim_card_flow_dlg_leave_txt),
                                                     dialogCountdown));
            // Keep: stops the countdown, resets it to 5 and schedules the dialog again after
            // timeShowDlgDelay, so the prompt repeats for as long as the user keeps watching.
            keepOrLeaveDialog.setLeftBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uiHandler.removeCallbacks(showFlowDialogTask);
                    uiHandler.removeCallbacks(exitCountdownTask);
                    dialogCountdown = 5;
                    VLog.v(TAG,
                           "timeShutDownDlg = " + dialogCountdown
                                   + ", timeShowDlgDelay = "
                                   + timeShowDlgDelay);
                    uiHandler.postDelayed(showFlowDialogTask, timeShowDlgDelay);
                    keepOrLeaveDialog.dismiss();
                }
            });
            // Leave: cancels both scheduled tasks first so nothing runs against the finishing
            // activity, then closes it.
            keepOrLeaveDialog.setRightBtnCallback(new ResultCallback() {
                @Override
                public Object onResult(Object result) {
                    uiHandler.removeCallbacks(showFlowDialogTask);
                    uiHandler.removeCallbacks(exitCountdownTask);
                    finish();
                    return null;
                }
            });
            // Not cancelable, so only a button or the countdown can close it, and the countdown
            // keeps running while it is visible.
            keepOrLeaveDialog.cancelable = false;
            // After a player error the dialog is neither shown nor rescheduled here; onPrepared
            // re-arms it on the next successful start.
            if (!hasPlayerError) {
                keepOrLeaveDialog.show();
                uiHandler.postDelayed(exitCountdownTask, 1000);
            }
        }
    };

    /** 退出倒计时 */
    private Runnable exitCountdownTask = new Runnable() {

        // Decrements the countdown once per second; starting from 5 the dialog shows 4, 3, 2, 1,
        // and the fifth tick reaches 0 and closes the activity about 5 s after the dialog
        // appeared.
        @Override
        public void run() {
            dialogCountdown--;
            VLog.v(TAG, "timeShutDownDlg = " + dialogCountdown);
            VLog.v(TAG,
                   keepOrLeaveDialog == null ? "dlgKeepOrOut == null"
                           : "dlgKeepOrOut.isShowing() = "
                                   + keepOrLeaveDialog.isShowing());
            // The button text is refreshed only while the dialog is on screen, but the count keeps
            // falling either way.
            if (keepOrLeaveDialog != null && keepOrLeaveDialog.isShowing()) {
                keepOrLeaveDialog.setRightBtnText(MessageFormat.format(getString(R.string.sim_card_flow_dlg_leave_txt),
                                                         dialogCountdown));
            }
            // At zero both tasks are removed before finish so no further tick or dialog is posted;
            // otherwise the next tick is scheduled one second later.
            if (dialogCountdown <= 0) {
                uiHandler.removeCallbacks(showFlowDialogTask);
                uiHandler.removeCallbacks(exitCountdownTask);
                finish();
            }
            else {
                uiHandler.postDelayed(exitCountdownTask, 1000L);
            }
        }
    };

    /** 校验网络是否可用 */
    private void checkNetworkAndStart() {
        // Starts the preview if either the general network state or the mobile network reports
        // availability; otherwise it shows a one-button notice and does nothing else.
        if (netMgr.networkState.isAvailable() || netMgr.isMobileAvailable()) {
            startRemotePreview();
        }
        else {
            // Any dialog already open is dismissed first so the notice replaces it; it is attached
            // to the application's current activity, not necessarily this one.
            DialogHelper.dismissCurrent();
            final DialogHelper dialog = new DialogHelper(VApplication.getApplication().curActivity,
                                                         "general_single_button_dlg");
            dialog.setViewType(DialogHelper.ViewType.ONE_BUTTON_VIEW, false);
            dialog.setMessage("移动网络连接失败，请稍后再试!");
            dialog.cancelable = true;
            dialog.setButtonText("我知道了");
            dialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void startRemotePreview() {
        // Refuses to connect once today's accumulated preview time reaches the limit; the same
        // check runs in the 10009 tick while playing.
        if (DeviceControlService.todayPreviewTime >= DeviceControlService.maxPreviewTime) {
            ToastUtils.showToastText("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
            return;
        }
        // Cleared before each attempt; the cancel callback below sets it, and msgArrival and the
        // dismiss listener read it to tell a user cancel from a failure.
        vodService.connectCanceled = false;
        SystemUtils.asyncTaskExec(new AsyncTask()
        {
            // Reuses one loading dialog across attempts, only refreshing its text, and allows
            // cancel with a 180-second timeout.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (connectingDialog == null) {
                    connectingDialog = new LoadingDialog2(RemoteLiveQiniuPlayerActivity.this,
                                                          getString(R.string.remote_camera_link_tip));
                }
                else {
                    connectingDialog.setTipText(getString(R.string.remote_camera_link_tip));
                }
                connectingDialog.setAllowCancel(true);
                connectingDialog.setTimeoutSeconds(180);
            };
            @Override
            protected Object doInBackground(Object... params) {
                // Blocking connect call, kept off the UI thread; its Integer result drives
                // onPostExecute.
                return SdkManager.getInstance().vodService.connectRemotePreview();
            }

            @Override
            protected void onPostExecute(Object result) {
                // -100 and -1 dismiss the dialog and broadcast message 2162691 with payload -100
                // or null; any other status keeps the dialog and attaches listeners for a later
                // dismiss or cancel.
                Integer status = (Integer) result;
                VLog.v(TAG, "remotePriview:" + status);
                super.onPostExecute(result);
                if (status == -100) {
                    if (connectingDialog != null) {
                        connectingDialog.dismiss();
                    }
                    SdkManager.getInstance().connectionMgr.notifyMessage(2162691, -100);
                }
                else if (status == -1) {
                    if (connectingDialog != null) {
                        connectingDialog.dismiss();
                    }
                    SdkManager.getInstance().connectionMgr.notifyMessage(2162691, null);
                }
                else {
                    if (connectingDialog != null) {
                        // When the dialog closes for any reason other than a user cancel and the
                        // service is still not connected, the same failure message is broadcast.
                        connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!vodService.connectCanceled && !SdkManager.getInstance().vodService.isConnected()) {
                                    SdkManager.getInstance().connectionMgr.notifyMessage(2162691,
                                                                null);
                                }
                            }
                        });
                        // A user cancel marks the attempt as canceled and stops the remote video
                        // if the connection already came up.
                        connectingDialog.setCancelCallback(new ResultCallback() {
                            @Override
                            public Object onResult(Object result) {
                                vodService.connectCanceled = true;
                                if (vodService.isConnected()) {
                                    vodService.stopRemoteVideo(vodDevice);
                                }
                                return null;
                            }
                        });
                    }
                }
            }
        });
    }

    /** 释放分享设备 */
    private void releaseDevice(final VodDevice device) {
        // Called from onStop so the device share is released whenever the activity leaves the
        // screen.
        vodService.releaseShare(device);
    }

    private void applyLayoutMode(LayoutMode mode) {
        // Resets the top margin and the ABOVE/BELOW rules before sizing, so switching modes does
        // not keep the previous mode's placement.
        RelativeLayout.LayoutParams rlpParams = (RelativeLayout.LayoutParams) videoPlayerLayout.getLayoutParams();
        rlpParams.topMargin = 0;
        rlpParams.addRule(RelativeLayout.ABOVE, -1);
        rlpParams.addRule(RelativeLayout.BELOW, -1);
        if (mode == LayoutMode.full) {
            rlpParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rlpParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        else if (mode == LayoutMode.half_top) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            rlpParams.width = dm.widthPixels;
            // For a 1080-pixel-wide screen: 1080 * 9 / 16 = 607 pixels of video, plus 20dp
            // converted to pixels for the height.
            rlpParams.height = ((dm.widthPixels * 9) / 16) + ScreenUtils.dip2px(this, 20.0F);
        }
        videoPlayerLayout.setLayoutParams(rlpParams);
    }

    /**
     * Beginning a wait also arms the 60-second watchdog in startWaitTimer; ending it hides the
     * loading view and cancels that watchdog.
     */
    private void setWaitingState(boolean isBegin, String message) {
        if (isBegin) {
            startWaitTimer();
            waitingText.setText(message);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            waitingText.setText(message);
            loadingView.setVisibility(View.GONE);
            stopWaitTimer();
        }
    }

    private void connectDevice(CameraDevice device) {
        // Asks the service to connect to the device with mode 1; called on every resume and on a
        // retry when sharing has not started.
        vodService.connectDevice(device, 1);
    }

    /**
     * Finishes a snapshot download: shows a thumbnail scaled to capture_thumb_width in both
     * dimensions, adds the file to the local capture list and stores the path in the tag for the
     * click handler.
     */
    private void showCapturedImage(String filePath) {
        captureImage.setImageBitmap(ImgUtils.getImageThumbnail(filePath,
                                                               getResources().getDimensionPixelSize(R.dimen.capture_thumb_width),
                                                               getResources().getDimensionPixelSize(R.dimen.capture_thumb_width)));
        SdkManager.getInstance().localResMgr.addCaptureFile(new File(filePath), false, device);
        captureImage.setTag(filePath);
        downProgress.setVisibility(View.GONE);
        downCover.setVisibility(View.GONE);
        // Cancels the 20-second capture timeout from showCaptureLoading, then hides the thumbnail
        // after 5 seconds.
        uiHandler.removeMessages(captureTimeoutMsg);
        uiHandler.sendEmptyMessageDelayed(clearCaptureMsg, 5000);
    }


    /**
     * Removes CENTER_IN_PARENT first (a value of 0 clears the rule) so only the new orientation's
     * placement applies.
     */
    private void layoutRetryView(boolean isLandscape) {
        RelativeLayout.LayoutParams rlpParams = (RelativeLayout.LayoutParams) retryLayout.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        rlpParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        if (isLandscape) {
            rlpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else {
            // Portrait centers the layout on a quarter of the longer screen side: on 1920x1080
            // with a 200-pixel-high layout the top margin is 1920 / 4 - 100 = 380.
            rlpParams.topMargin = Math.max(dm.widthPixels, dm.heightPixels) / 4
                    - measureHeight(retryLayout) / 2;
        }
        retryLayout.setLayoutParams(rlpParams);
    }

    /**
     * Same placement rule as layoutRetryView, using CENTER_VERTICAL for landscape and the
     * quarter-height margin for portrait.
     */
    private void layoutSwitchButton(boolean isLandscape) {
        RelativeLayout.LayoutParams rlpParams = (RelativeLayout.LayoutParams) switchLayout.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        rlpParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        if (isLandscape) {
            rlpParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        else {
            rlpParams.topMargin = Math.max(dm.widthPixels, dm.heightPixels) / 4
                                  - measureHeight(switchLayout) / 2;
        }
        switchLayout.setLayoutParams(rlpParams);
    }

    /**
     * Runs on refreshMsg, which the snapshot download onError sends; it clears and hides every
     * capture view and shows a failure toast.
     */
    private void onSnapshotFailed(){
        captureImage.setImageBitmap(null);
        captureImage.setVisibility(View.GONE);
        downProgress.setVisibility(View.GONE);
        downCover.setVisibility(View.GONE);
        ToastUtils.showToast(R.string.snapshot_failed);
    }

    private void updateFullScreenUi(boolean isLandscape) {
    }

    /**
     * Applies every orientation-dependent change from the isLandscape field, so callers must
     * update that field first; onResume and onConfigurationChanged both call it.
     */
    private void onOrientationChanged() {
        VLog.v(TAG, "updateOrientationChange isLandscape = " + isLandscape);
        mediaController.onOrientationChange(isLandscape);
        applyLayoutMode(isLandscape ? LayoutMode.full : LayoutMode.half_top);
        // The full-screen button and the bottom traffic row appear only in portrait.
        fullScreenButton.setVisibility(!isLandscape ? View.VISIBLE : View.GONE);
        layoutVideoSurface(isLandscape);
        layoutRetryView(isLandscape);
        layoutSwitchButton(isLandscape);
        updateCenterLine();
        findViewById(R.id.ll_this_time_device_traffic_consumption).setVisibility(!isLandscape ? View.VISIBLE : View.GONE);
        // Landscape hides the action bar and sets the window full screen; portrait restores both.
        if (isLandscape) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only one of the two overlay views is visible at a time, chosen by orientation.
        horizontalShowView.setShown(isLandscape);
        verticalShowView.setHidden(isLandscape);
    }

    /**
     * Sizes the player and its inner SurfaceView; landscape uses max and min of the stored
     * metrics, so the result does not depend on the orientation screenMetrics was read in.
     */
    private void layoutVideoSurface(boolean isLandscape) {
        if (isLandscape) {
            RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                        RelativeLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(surfaceParams);
            SurfaceView innerSurface = videoView.getSurfaceView();
            if (innerSurface != null) {
                int tmpWidth = Math.max(screenMetrics.widthPixels,
                                        screenMetrics.heightPixels);
                // 16:9 height from the longer side; on 2340x1080 this is 2340 * 9 / 16 = 1316.
                int tmpHeight = tmpWidth * 9 / 16;
                int tmpScreenHeight = Math.min(screenMetrics.widthPixels,
                                               screenMetrics.heightPixels);
                FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(tmpWidth,
                                                                                                tmpHeight);
                // Video taller than the screen is shifted up by the overflow: 1316 - 1080 gives a
                // top margin of -236; on 1920x1080 the height is exactly 1080 and the margin is 0.
                surfaceViewLayoutParams.topMargin = (tmpHeight > tmpScreenHeight)
                        ? -(tmpHeight - tmpScreenHeight) : 0;
                VLog.v(TAG,
                       "surfaceViewLayoutParams.topMargin = "
                               + surfaceViewLayoutParams.topMargin
                               + ", tmpHeight = " + tmpHeight
                               + ", tmpScreenHeight = " + tmpScreenHeight);
                innerSurface.setLayoutParams(surfaceViewLayoutParams);
            }
        }
        else {
            // Portrait sizes view and surface to widthPixels by widthPixels * 9 / 16, using the
            // metrics captured in initDevice.
            RelativeLayout.LayoutParams rlpParams = new RelativeLayout.LayoutParams(
                                                                                    screenMetrics.widthPixels,
                                                                                    screenMetrics.widthPixels
                                                                                            * 9
                                                                                            / 16);
            videoView.setLayoutParams(rlpParams);
            SurfaceView innerSurface = videoView.getSurfaceView();
            if (innerSurface != null) {
                FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
                                                                                                rlpParams.width,
                                                                                                rlpParams.height);
                innerSurface.setLayoutParams(surfaceViewLayoutParams);
            }
        }
    }


    /**
     * The center divider is shown only in portrait.
     */
    private void updateCenterLine() {
        boolean isGone = isLandscape;
        centerLine.setVisibility(!isGone ? View.VISIBLE : View.GONE);
        updateFullScreenUi(isLandscape);
    }

    /**
     * Queries the device state in the background; afterConnect adds a 1-second wait before and a
     * 2-second wait after the query. 0 continues to fetchPlayUrl, and any other result shows the
     * failure toast and the retry cover.
     */
    private void checkDeviceStatus(boolean afterConnect) {
        SystemUtils.asyncTaskExec(new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object... params) {
                if (afterConnect) {
                    SystemClock.sleep(1000);
                }
                VLog.v(TAG,
                       "doInBackground vodDevice.isOnline："
                               + vodDevice.isOnline);
                int ret = vodService.queryDeviceState(vodDevice, false);
                if (afterConnect) {
                    SystemClock.sleep(2000);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Object result) {
                int ret = (Integer) result;
                if (ret == 0) {
                    fetchPlayUrl();
                }
                else {
                    showPlayFailed();
                    setPlayerCover(true);
                }
            }
        });
    }

    /**
     * Stops any running share timer first, so only one counter runs; the first tick fires at once
     * and then every 1000 ms.
     */
    private void startShareTimer() {
        stopShareTimer();
        shareTimer = new VTimer("share_time_counter");
        shareTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                // The duration is added inside the task, and the text update is posted to the
                // application's UI handler rather than set from the task.
                vodDevice.shareInfo.localDurationAdd(1000L);
                Runnable uiTask = new Runnable()
                {
                    @Override
                    public void run() {
                        timeText.setText(vodDevice.shareInfo.getLocalScanTimeDura());
                    }
                };
                VApplication.getApplication().globalUiHanlder.post(uiTask);
            }
        }, 0, 1000L);
    }

    /**
     * Cancels and clears the share timer; with no timer it does nothing, so onStop can call it
     * unconditionally.
     */
    private void stopShareTimer() {
        if (shareTimer != null) {
            shareTimer.cancel();
            shareTimer = null;
        }
    }

    /**
     * Same cancel-and-clear rule for the auxiliary timer.
     */
    private void stopAuxTimer() {
        if (auxTimer != null) {
            auxTimer.cancel();
            auxTimer = null;
        }
    }

    /**
     * Resolves the device from the uuid and bssid extras and finishes when it or its vodDevice is
     * missing; onCreate checks isFinishing right after, because later setup dereferences both.
     */
    private void initDevice() {
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        VLog.v(TAG, "device uuid : " + uuid + ",bssid:" + bssid);
        device = SdkManager.getInstance().devMgr.getDevice(uuid, bssid);

        if (device == null) {
            VLog.i(TAG, "initP faild device uuid : " + uuid + ",bssid:" + bssid);
            finish();
            return;
        }
        VLog.v(TAG, "dev = " + device.toString());
        vodDevice = device.vodDevice;

        if (vodDevice == null) {
            VLog.v(TAG, "vodDevice == null finish");
            finish();
            return;
        }
        vodDevice.resetRearStateAndRemoteOptCam();
        VLog.v(TAG, "vodDevice = " + vodDevice.toString());
        // Display metrics are captured once here; onCreate has already requested portrait before
        // this call.
        screenMetrics = ScreenUtils.getDisplayMetrics(this);

        vodService = SdkManager.getInstance().vodService;
        deviceManager = SdkManager.getInstance().devMgr;

        // Registrations route these message ids to msgArrival; onDestroy unregisters from all
        // three managers.
        vodService.register(1114120, this);
        vodService.register(17825808, this);
        vodService.register(1114118, this);
        vodService.register(1114117, this);
        SdkManager.getInstance().connectionMgr.register(2162692, this);
        SdkManager.getInstance().connectionMgr.register(2162690, this);
        SdkManager.getInstance().devMgr.register(1114115, this);
    }

    /**
     * Turns snapshot download events into uiHandler messages so UI work happens on the handler
     * thread: onStart sends the total length, onProgress the bytes so far, onFinish the file path,
     * onError a failure refresh.
     */
    private void initPlayerCallback() {
        playerCallback = new DownloadCallback(){
            @Override
            public void onStart(long totalLength) {
                Message msg = Message.obtain();
                msg.what = durationMsg;
                msg.obj = totalLength;
                uiHandler.sendMessage(msg);
            }
            @Override
            public void onProgress(long downloadedLength) {
                Message msg = Message.obtain();
                msg.what = progressMsg;
                msg.obj = downloadedLength;
                uiHandler.sendMessage(msg);
            }
            @Override
            public void onFinish(String filePath) {
                Message msg = Message.obtain();
                msg.what = urlMsg;
                msg.obj = filePath;
                uiHandler.sendMessage(msg);
            }
            // Cancel is ignored and isCanceled reports false, so this callback never asks the
            // download to stop.
            @Override
            public void onCancel(String filePath) {
               
            }
            @Override
            public void onError(TransferError error) {
                uiHandler.sendEmptyMessage(refreshMsg);
            }
            @Override
            public boolean isCanceled() {
                return false;
            }
        };
        // Requires mediaController, so initViews calls this only after initOsdView has created it.
        mediaController.setDownloadCallback(playerCallback);
    }

    /**
     * Finds and wires all views; the two show views must exist before initOsdView links them to
     * the media controller, and initPlayerCallback must run after it.
     */
    private void initViews() {
        videoView = (PLVideoView) findViewById(R.id.video_player_view);
        Configuration config = getResources().getConfiguration();
        // Initial orientation comes from the current configuration; later changes arrive in
        // onConfigurationChanged.
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        loadingView = findViewById(R.id.video_loading);
        // The library toggles this loading view while buffering; onInfo detaches and reattaches it
        // around buffering events.
        videoView.setBufferingIndicator(loadingView);
        coverView = findViewById(R.id.cover);
        videoView.setDisplayAspectRatio(PLVideoView.ASPECT_RATIO_PAVED_PARENT);
        loadingView.setVisibility(View.VISIBLE);
        // waiting text
        waitingText = (TextView) findViewById(R.id.waitting_text);
        locationModeButton = (ImageView) findViewById(R.id.remote_location_mode_btn);
        locationModeButton.setOnClickListener(this);
        gpsStatusIcon = (ImageView) findViewById(R.id.remote_gps_status_iv);
        // watchers

        watcherList = (LinearLayoutForListView) findViewById(R.id.list_watcher);
        watcherCountText = (TextView) findViewById(R.id.remote_watcher_tv);
        timeText = (TextView) findViewById(R.id.vod_time);
        networkFlowText = (TextView) findViewById(R.id.vod_networkflow);
        trafficText = (TextView) findViewById(R.id.tv_this_time_device_traffic_consumption);
        playerTimeFlowLayout = (LinearLayout) findViewById(R.id.player_time_flow_show);

        centerLine = (ImageView) findViewById(R.id.center_vertical_line);
        videoPlayerLayout = (RelativeLayout) findViewById(R.id.video_player_ly);
        mapLayout = (RelativeLayout) findViewById(R.id.map_ly);

        verticalShowView = (RemoteFrameVerticalShowView) findViewById(R.id.vertical_show_view);
        verticalShowView.setDevice(device);
        verticalShowView.refreshShareIcon();
        horizontalShowView = (RemoteFrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
        horizontalShowView.setDevice(device);
        captureImage = (VNetworkImageView) findViewById(R.id.capture_img_id);
        captureImage.setOnClickListener(this);
        downProgress = (SimpleDownProgress) findViewById(R.id.down_progress);
        downCover = (ImageView) findViewById(R.id.down_img_cover);

        retryLayout = (RelativeLayout) findViewById(R.id.retry_ly);
        retryLayout.setOnClickListener(this);
        switchLayout = (RelativeLayout) findViewById(R.id.ly_switch_btn);
        switchButton = (ImageView) findViewById(R.id.media_switch_btn);
        switchButton.setOnClickListener(this);
        micButton = (ImageView) findViewById(R.id.iv_qiniu_remote_live_menu_player_mic);
        micButton.setOnClickListener(this);
        setTitleCenter(getSupportActionBar(), "远程预览");
        initOsdView();

        initPlayerCallback();
        fullScreenButton = (ImageView) findViewById(R.id.full_screen_img_btn);
        // Full screen hides the action bar and calls enableAutoGrivate(false, true).
        fullScreenButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getSupportActionBar().hide();
                enableAutoGrivate(false, true);
            }
        });
    }

    private void showPlayFailed() {
        ToastUtils.showToast(R.string.g4_dev_qiniu_remote_livevideo_failed);
    }

    /**
     * False until a frame has rendered and mediaPlayer is captured, otherwise the player's own
     * isPlaying state.
     */
    private boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        VLog.v(TAG,
               "getPlayerState:" + mediaPlayer.isPlaying());
        if (mediaPlayer.isPlaying()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Inflates the on-screen controls into control_surface_view; on OutOfMemoryError it runs
     * System.gc and inflates once more, and on any other exception it logs and finishes.
     */
    private void initOsdView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controlSurfaceLayout = (LinearLayout) findViewById(R.id.control_surface_view);
        controlSurfaceLayout.removeAllViews();
        View v = null;
        try {
            v = inflater.inflate(R.layout.remote_4g_player_osd, null);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            v = inflater.inflate(R.layout.remote_4g_player_osd, null);
        }
        catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (v == null) {
            finish();
            return;
        }
        controlSurfaceLayout.addView(v);
        // The controller and both show views reference each other, so all links are set before the
        // container is made visible.
        mediaController = new RemoteMediaCtrl(this, v);
        v.setVisibility(View.GONE);
        mediaController.setDevice(device);
        mediaController.refreshState();
        verticalShowView.setVyRemoteMediaCtrller(mediaController);
        horizontalShowView.setVyRemoteMediaCtrller(mediaController);
        mediaController.setVerticalShowView(verticalShowView);
        ((MediaCtrlLineLayouter) controlSurfaceLayout).setRemtoteMediaCtr(mediaController);
        controlSurfaceLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Runs on every onResume: plays or re-queries the stream, reconnects the device, and restarts
     * the share timer only when onStop has run since the last resume.
     */
    private void resumePreview() {
        startVideoPlayback();
        connectDevice(device);
        if (pendingResume) {
            pendingResume = false;
            startShareTimer();
        }
    }

    /**
     * The same flow string goes to the player overlay and the bottom traffic row.
     */
    private void updateFlowText() {
        networkFlowText.setText(vodDevice.shareInfo.getFlowUsedStr());
        // 最底下的流量
        trafficText.setText(vodDevice.shareInfo.getFlowUsedStr());
    }

    /**
     * The count shows the share list size over a fixed 10, for example 3 users gives "3/10".
     */
    private void initWatcherList() {
        watcherAdapter = new WatcherAdapter(this,
                                            vodDevice.shareInfo.getShareUserList());
        watcherList.setAdapter(watcherAdapter);
        watcherCountText.setText(vodDevice.shareInfo.getShareUserList().size()
                + "/10");
    }

    private void initExtras() {
    }

    /**
     * Runs the URL lookup on a background task that holds the activity only weakly.
     */
    private void fetchPlayUrl() {
        SystemUtils.asyncTaskExec(new PlayUrlQueryTask(this));
    }

    /**
     * Inflates a new row for every position with no view reuse; the avatar shows a default image
     * until its URL loads.
     */
    private static class WatcherAdapter extends LinearListAdapter<User> {
        public WatcherAdapter(Context context, List<User> list) {
            super(context, list);
        }

        @Override
        public View getItemView(int position) {
            View view = getInflater().inflate(R.layout.item_watcher_layout, null);
            CircleNetworkImageView avatarImage = (CircleNetworkImageView) view.findViewById(R.id.img_watcher_item);
            TextView nameText = (TextView) view.findViewById(R.id.txt_watcher_item);
            User user = (User) getItem(position);
            avatarImage.setDefaultImageResId(R.drawable.user_img_unknown_user);
            avatarImage.setImageUrl(RemoteUtils.getImgDownUrls(user.coverPath));
            nameText.setText(user.loginName);
            return view;
        }
    }

    /**
     * Static with a weak activity reference, so a slow lookup does not keep a closed activity
     * alive; it reads the static vodService and device directly.
     */
    static class PlayUrlQueryTask extends WeakActivityTask<RemoteLiveQiniuPlayerActivity> {
        public PlayUrlQueryTask(RemoteLiveQiniuPlayerActivity activity) {
            super(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryPlayUrl(params);
        }

        /**
         * Polls vodService.mqttPlayUrl up to 10 times, 500 ms apart; once a URL appears it
         * unsubscribes from the device topic, waits 2 s and returns it.
         */
        protected String queryPlayUrl(Object[] params) {
            try {
                String rtmpUrl;
                for (int num = 0; num < 10; ++num) {
                    rtmpUrl = vodService.mqttPlayUrl;
                    if (!StringUtils.isEmpty(rtmpUrl)) {
                        vodService.mqttClient.unsubscribe("device/zhibo/playUrl/" + device.deviceId);
                        Thread.sleep(2000);
                        VLog.v("RemoteLiveQiniuPlayerActivity",
                               "numMQTTRtmpUrl:" + num);
                        return rtmpUrl;
                    }
                    Thread.sleep(500);
                }
                // After about 5 s with no pushed URL, it unsubscribes and asks for the URL
                // directly up to 3 times, 2 s apart; the worst case is roughly 11 s of sleeps plus
                // request time.
                vodService.mqttClient.unsubscribe("device/zhibo/playUrl/" + device.deviceId);
                for (int num = 0; num < 3; ++num) {
                    rtmpUrl = vodService.requestPlayUrl(device.deviceId);
                    if (!StringUtils.isEmpty(rtmpUrl)) {
                        Thread.sleep(2000);
                        VLog.v("RemoteLiveQiniuPlayerActivity", "num:" + num);
                        return rtmpUrl;
                    }
                    Thread.sleep(2000);
                }
            }
            catch (Exception e) {
                VLog.e("RemoteLiveQiniuPlayerActivity", e.getMessage());
            }
            // An empty string means both phases failed or an exception was thrown; onTaskResult
            // treats it as a play failure.
            return "";
        }

        @Override
        protected void onTaskResult(Object result) {
            String rtmpUrl = (String) result;
            VLog.d("RemoteLiveQiniuPlayerActivity",
                   "QueryPlayUrlToPlayTask rtmpUrl:" + rtmpUrl);
            RemoteLiveQiniuPlayerActivity activity = getRef();
            // Results for a closed or closing activity are dropped, using the activity's own
            // finishing flag as well as isFinishing.
            if (activity == null || activity.finishing
                    || activity.isFinishing()) {
                VLog.v("RemoteLiveQiniuPlayerActivity", "activity == null || activity.isFinish || activity.isFinishing() return");
                return;
            }
            if (!StringUtils.isEmpty(rtmpUrl)) {
                // Keeping the URL lets later resumes call startVideoPlayback and play at once
                // without another lookup.
                activity.videoUrl = rtmpUrl;
                activity.restartPlayback();
            } else {
                activity.showPlayFailed();
                activity.setPlayerCover(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Retry marks the next connection message as expected (retryRequested), stops counting
        // this preview in todayPreviewCount, resets the connection state and reconnects through
        // the network check.
        if (view.getId() == R.id.retry_ly) {
            VLog.v("RemoteLiveQiniuPlayerActivity", "onClick retryView");
            waitingMessage = getString(R.string.play_buffering);
            retryRequested = true;
            userRetried = true;
            vodService.resetConnectState();
            checkNetworkAndStart();
        } else if (view.getId() == R.id.media_switch_btn) {
            waitingMessage = getString(R.string.play_buffering);
            // The loading view and its 60-second watchdog stay up until the switch command
            // answers, fails or times out after 3000 ms.
            setWaitingState(true, waitingMessage);
            vodService.switchRemoteCam(vodDevice,
                         new RemoteCommandCallback() {
                             @Override
                             public void onTimeOut() {
                                 VLog.v(TAG,
                                        "onTimeOut startSwitchRemoteCam");
                                 // Callbacks may arrive off the UI thread, so view updates are
                                 // posted with runOnUi.
                                 runOnUi(new Runnable() {
                                     @Override
                                     public void run() {
                                         setWaitingState(false, "");
                                         ToastUtils.showToast(R.string.remote_switch_cam_fail);
                                     }
                                 });
                             }
    
                             @Override
                             public void onError() {
                                 VLog.v(TAG, "onError startSwitchRemoteCam");
                                 runOnUi(new Runnable() {
                                     @Override
                                     public void run() {
                                         setWaitingState(false, "");
                                         ToastUtils.showToast(R.string.remote_switch_cam_fail);
                                     }
                                 });
                             }
    
                             @Override
                             public void onResponse(String resp) {
                                 VLog.v(TAG,
                                        "onResponse resp = " + resp);
                                 // The active camera flag is flipped only after the device
                                 // confirms the switch.
                                 vodDevice.remoteOptCam = vodDevice.switchRemoteOptCam();
                                 runOnUi(new Runnable() {
                                     @Override
                                     public void run() {
                                         setWaitingState(false, "");
                                     }
                                 });
                             }
                         },
                         3000L);
        } else if(view.getId() == R.id.capture_img_id){
            // Clicks are ignored while the download cover is showing; a finished thumbnail opens
            // the image pager on its single path, then the thumbnail is cleared.
            if (downCover.getVisibility() == View.VISIBLE) {
                return;
            }
            String localPath = (String)view.getTag();
            Intent intent = new Intent(RemoteLiveQiniuPlayerActivity.this,
                                       ImagePagerActivity.class);
            String[] imgs = { localPath };
            intent.putExtra("imgs_extr", imgs);
            intent.putExtra("img_pos", 0);
            startActivity(intent);
            uiHandler.sendEmptyMessage(clearCaptureMsg);
        } else if (view.getId() == R.id.remote_location_mode_btn) {
        } else if (view.getId() == R.id.iv_qiniu_remote_live_menu_player_mic) {
            SystemUtils.asyncTaskExec(new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    // Sends the command opposite to the current state; the local state flips only
                    // when the device returns 0, otherwise a failure toast is shown.
                    return vodService.sendRemoteCmd(vodDevice,
                             micMuted ? "micOpen" : "micClose");
                }
                @Override
                protected void onPostExecute(Object result) {
                    int ret = (Integer) result;
                    if (ret == 0) {
                        setMicMuted(!micMuted);
                    }
                    else {
                        ToastUtils.showToast(R.string.comm_msg_set_failed);
                    }
                }
            });
        }
    }

    @Override
    public boolean msgArrival(int msgId, final Object obj) {
        super.msgArrival(msgId, obj);
        Runnable task;
        switch (msgId) {
            case 1114117:
                VLog.d(TAG,
                       "GlobalMsgID.APP_SHARE_STATE_CHANGE:");
                task = new Runnable() {
                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.showToast(R.string.vod_connect_failed_text);
                            return;
                        }
                        mediaController.refreshState();
                        verticalShowView.refreshShareIcon();
                    }
                };
                break;
            case 1114118:
                task = new Runnable() {
                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.showToast(R.string.vod_connect_failed_text);
                            return;
                        }
                        initWatcherList();
                    }
                };
                break;
            case 17825808:
                task = new Runnable() {
                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.showToast(R.string.vod_connect_failed_text);
                            return;
                        }
                        // The message object is the device itself; muted means its micOn flag is
                        // false, and all three mic displays follow it.
                        verticalShowView.setMicMute(!((CameraDevice) obj).audioParams.micOn);
                        mediaController.setMicMute(!((CameraDevice) obj).audioParams.micOn);
                        setMicMuted(!((CameraDevice) obj).audioParams.micOn);
                    }
                };
                break;
            case 2162690:
            case 2162692:
                VLog.v(TAG, "isRetry:" + retryRequested);
                // Handled directly only after a retry click: a canceled attempt stops the remote
                // video if connected; otherwise the device is connected if sharing has not
                // started, and the state is checked with the delays used after a connect.
                if (retryRequested) {
                    retryRequested = false;
                    if (vodService.connectCanceled) {
                        if (vodService.isConnected()) {
                            vodService.stopRemoteVideo(vodDevice);
                        }
                    } else {
                        if (!vodService.shareStarted) {
                            connectDevice(device);
                        }
                        checkDeviceStatus(true);
                    }
                }
                return false;
            case 1114115:
                task = new Runnable() {
                    @Override
                    public void run() {
                        if (!vodService.isConnected()) {
                            ToastUtils.showToast(R.string.vod_connect_failed_text);
                            return;
                        }
                        updateFlowText();
                        horizontalShowView.refreshFlow();
                    }
                };
                break;
            default:
                return false;
        }
        runOnUiThread(task);
        return false;
    }


    @Override
    public void onMsg(int what, Object obj) {
    
    }

    /**
     * Updates the stored orientation and re-applies the whole layout on every configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (this.isLandscape != isLandscape) {
            this.isLandscape = isLandscape;
        }
        onOrientationChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before any layout is measured; onResume later switches to sensor
        // orientation.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_remote_live_qiniu_player);
        initDevice();
        // Stops setup when initDevice failed, because every later step uses device or vodDevice.
        if (isFinishing()) return;
        initViews();
        initExtras();
        initWatcherList();
        showDeactivatedDialog();
        // Starts the 5-second preview-time tick that uiHandler reschedules itself.
        uiHandler.sendEmptyMessageDelayed(10009, 5000L);
        // For a half-deactivated SIM the time of this visit is stored on the device and persisted.
        if (device.simInfo.isHalfDeactivatedState()) {
            device.halfDeactivatedTime = System.currentTimeMillis();
            deviceManager.deviceDao.update(device);
        }
    }

    @Override
    public void onDestroy() {
        // Skipped entirely when setup failed, since registrations and the player were never set up
        // in that case.
        super.onDestroy();
        if (vodDevice == null) {
            return;
        }
        // Clears the local duration so the next session's counter starts from 0.
        vodDevice.shareInfo.LocalScanTimeDura = 0;
        vodService.unregister(this);
        SdkManager.getInstance().devMgr.unregister(this);
        SdkManager.getInstance().connectionMgr.unregister(this);
        videoView.stopPlayback();
        videoView = null;
        // Pending dialog tasks are removed before the handler is released so none run after
        // destruction.
        uiHandler.removeCallbacks(showFlowDialogTask);
        uiHandler.removeCallbacks(exitCountdownTask);
        uiHandler.release();
        stopRemoteVideo();
        // Today's preview time and count are saved so later sessions can restore the daily limit.
        PrefsStore.putInt("remote_last_time_tagint", DeviceControlService.todayPreviewTime);
        PrefsStore.putInt("remote_last_num_tagint", DeviceControlService.todayPreviewCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    /**
     * Re-applies orientation layout before resuming playback, then lifts the portrait lock set in
     * onCreate.
     */
    @Override
    public void onResume() {
        VLog.d(TAG,
               "----- onResume()------System.currentTimeMillis():" + System.currentTimeMillis());
        super.onResume();
        onOrientationChanged();
        resumePreview();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * Stops all counters, releases the share and marks that the next resume must restart the share
     * timer.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopShareTimer();
        horizontalShowView.stopTimer();
        stopAuxTimer();
        // 释放分享
        releaseDevice(vodDevice);
        pendingResume = true;
    }


  /** 设备是否是半停用态 */
    private void showDeactivatedDialog() {
        // Shown only for a half-deactivated SIM; the left button calls openFlowPurchase for the
        // device and closes the dialog.
        if (device.simInfo.isHalfDeactivatedState()) {
            final ConfirmDialog dialog = DialogFactory.createConfirmDialog(RemoteLiveQiniuPlayerActivity.this, this.getString(R.string.sim_flow_use_up_tip));
            dialog.cancelable = true;
            dialog.setLeftBtnText(this.getString(R.string.sim_flow_pruchase_btn_txt));
            dialog.setRightBtnText(this.getString(R.string.comm_btn_confirm1));
            dialog.setLeftBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFlowPurchase(device);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * Plays the stored URL; used after a successful lookup and for the delayed error retry, and
     * only logs when the view has been destroyed.
     */
    private void restartPlayback() {
        if (videoView != null) {
            videoView.setVideoPath(videoUrl);
            videoView.start();
        }
        else {
            VLog.v(TAG, "continutePlaying plVideoView = null");
        }
    }

    private void stopRemoteVideo() {
        // The stop command is wrapped in a VRunnable and started rather than called directly from
        // the caller.
        VRunnable task = new VRunnable("stop_remote_video") {
            @Override
            public void vrun() {
                vodService.stopRemoteVideo(vodDevice);
            }
            @Override
            protected void onEnd() {
            }
        };
        task.start();
    }

    /**
     * Replaces any earlier watchdog; after 60 s, if the loading view is still visible, it shows a
     * busy toast, ends the wait and shows the retry cover.
     */
    private void startWaitTimer() {
        stopWaitTimer();
        waitTimer = new VTimer("wait_show_timer");
        waitTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            ToastUtils.showLongToast(R.string.device_update_network_busy);
                            setWaitingState(false, "");
                            setPlayerCover(true);
                        }
                    }
                });
            }
        }, 60000L);
    }

    // 测量布局高度
    public int measureHeight(RelativeLayout v){
        // Measures the layout with WRAP_CONTENT values so the retry and switch placements can
        // center it by half its height.
        v.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        return v.getMeasuredHeight();
    }

    /**
     * With a known URL it plays at once; otherwise it installs the player listeners and options,
     * then starts the device check, URL lookup and play chain.
     */
    protected void startVideoPlayback() {
        VLog.v(TAG, "initVideoPlayer---:" + System.currentTimeMillis());
        if (!StringUtils.isEmpty(videoUrl)) {
            videoView.setVideoPath(videoUrl);
            videoView.start();
        } else {
            initPlayerOptions();
            checkDeviceStatus(false);
        }
    }

    public void openFlowPurchase(CameraDevice device) {
        
    }

    /**
     * Shows the thumbnail with progress and cover while the snapshot loads, and arms a 20-second
     * timeout that showCapturedImage cancels.
     */
    public void showCaptureLoading(String filePath) {
        // 网络图片
        captureImage.setVisibility(View.VISIBLE);
        downProgress.setVisibility(View.VISIBLE);
        downCover.setVisibility(View.VISIBLE);
        captureImage.setTag(filePath);
        captureImage.setImageUrl(filePath);
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(captureTimeoutMsg, 20000L);
        }
    }

    /**
     * Showing the retry layout also hides the cover view; hiding it leaves the cover unchanged.
     */
    public void setPlayerCover(boolean visible) {
        if (visible) {
            retryLayout.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
        } else {
            retryLayout.setVisibility(View.GONE);
        }
    }

    public void stopWaitTimer() {
        VLog.v(TAG, "stop wait Timer.");
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }

    public void setMicMuted(boolean isMicMute) {
        VLog.v(TAG,
               "isMute = " + micMuted + ", isMicMute = "
                       + isMicMute);
        // The icon changes only when the state actually changes, so repeated equal updates do
        // nothing.
        if (micMuted != isMicMute) {
            this.micMuted = isMicMute;
            if (isMicMute) {
                micButton.setImageResource(R.drawable.player_sel_mic_off);
            }
            else {
                micButton.setImageResource(R.drawable.player_sel_mic_on);
            }
        }
    }

    @Override
    public void finish() {
        // Set before super.finish so PlayUrlQueryTask sees the activity as closing immediately.
        finishing = true;
        super.finish();
    }

    /**
     * Weakly bound handler for snapshot progress, capture timeouts, error retries and the
     * preview-time tick; onDestroy releases it.
     */
    protected WeakHandler<RemoteLiveQiniuPlayerActivity> uiHandler = new WeakHandler<RemoteLiveQiniuPlayerActivity>(this)
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
               // Delayed retry after a retryable player error: replays the stored URL.
               case errorRetryMsg:
                   VLog.v("RemoteLiveQiniuPlayerActivity", "playe error,continutePlaying");
                   restartPlayback();
                    break;
                case clearCaptureMsg: {
                    if (captureImage != null) {
                        captureImage.setImageBitmap(null);
                        captureImage.setVisibility(View.GONE);
                        downProgress.setVisibility(View.GONE);
                        downCover.setVisibility(View.GONE);
                    }
                }
                    break;
                // The 20-second timeout fired before the snapshot finished, so the capture views
                // are cleared and a failure toast is shown.
                case captureTimeoutMsg:
                    if (captureImage != null) {
                        captureImage.setImageBitmap(null);
                        captureImage.setVisibility(View.GONE);
                        downProgress.setVisibility(View.GONE);
                        downCover.setVisibility(View.GONE);
                        ToastUtils.showToast(R.string.snapshot_failed);
                    }
                    break;
                case progressMsg: {
                    if (totalDuration <= 0) {
                        downProgress.setProgress(0);
                        return;
                    }
                    // Percentage of the snapshot downloaded: 512000 of 2048000 bytes gives 512000
                    // * 100 / 2048000 = 25.
                    downProgress.setProgress((int)((long) msg.obj * 100 / totalDuration));
                }
                    break;
                case durationMsg:
                    totalDuration = (long) msg.obj;
                    break;
                case refreshMsg:
                    onSnapshotFailed();
                    break;
                case urlMsg:
                    showCapturedImage((String) msg.obj);
                    break;
                // Every 5 s, while a frame has rendered and the player is playing, 5000 ms are
                // added to today's preview time; reaching the limit closes the activity and stops
                // the tick, otherwise it reschedules itself, so 12 playing ticks add 60000.
                case 10009:
                    if (isPlaying()) {
                        DeviceControlService.todayPreviewTime += 5000;
                        if (DeviceControlService.todayPreviewTime >= DeviceControlService.maxPreviewTime) {
                            finish();
                            ToastUtils.showToastText("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
                            return;
                        }
                    }
                    uiHandler.sendEmptyMessageDelayed(10009,
                            5000);
                    break;
            }
        }


    };

    /**
     * Installs the player listeners and live-stream options: 30 * 1000 for the timeout and frame
     * timeouts, a 128 * 1024 probe size, live-streaming and delay optimization on,
     * start-on-prepared off.
     */
    private void initPlayerOptions() {
        videoView.setOnInfoListener(mOnInfoListener);
        videoView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        videoView.setOnCompletionListener(mOnCompletionListener);
        videoView.setOnErrorListener(mOnErrorListener);
        videoView.setOnPreparedListener(mOnPreparedListener);
        AVOptions options = new AVOptions();
        options.setInteger("timeout",
                30 * 1000);
        options.setInteger("get-av-frame-timeout",
                30 * 1000);
        options.setInteger("probesize", 128 * 1024);
        options.setInteger("live-streaming", 1);
        options.setInteger("delay-optimization", 1);
        options.setInteger("start-on-prepared", 0);
        videoView.setAVOptions(options);
    }

    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(PLMediaPlayer mp,
                              int what,
                              int extra) {
            switch (what) {
                // The buffering indicator is detached while buffering and reattached when
                // buffering ends.
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    videoView.setBufferingIndicator(null);
                    break;
                case PLMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    videoView.setBufferingIndicator(loadingView);
                    break;
                // First rendered frame: hides the retry and cover views, ends the wait, counts a
                // successful preview and captures the player for isPlaying.
                case PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (retryLayout.getVisibility() == View.VISIBLE) {
                        setPlayerCover(false);
                    }
                    coverView.setVisibility(View.GONE);
                    if (loadingView != null
                            && loadingView.getVisibility() == View.VISIBLE) {
                        setWaitingState(false, "");
                    }
                    SdkManager.getInstance().statisticMgr.addCount(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_PREVIEW_SUCCESS));
                    // Today's preview count grows only for previews not started by the retry
                    // button.
                    if (!userRetried) {
                        DeviceControlService.todayPreviewCount++;
                    }
                    mediaPlayer = mp;
                    // Clears the error state so the keep-or-leave dialog can show again, and uses
                    // up the single error retry.
                    hasPlayerError = false;
                    firstRetry = false;
                    if (connectingDialog != null) {
                        connectingDialog.dismiss();
                    }
                    PrefsStore.putLong("remote_last_time_taglong", System.currentTimeMillis());
                default:
                    break;
            }
            return false;
        }
    };

    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(PLMediaPlayer mp) {
            // Once prepared, the share and overlay timers start and the keep-or-leave dialog is
            // scheduled afresh, removing any earlier pending one.
            startShareTimer();
            horizontalShowView.startTimer();
            uiHandler.removeCallbacks(showFlowDialogTask);
            uiHandler.postDelayed(showFlowDialogTask, timeShowDlgDelay);
            VLog.d(TAG,
                   "----------onPrepared--------:" + System.currentTimeMillis());
        }
    };

    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener()
    {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer mp,
                                       int width,
                                       int height) {
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(PLMediaPlayer mp) {

        }
    };

    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            VLog.d(TAG,
                    "mOnErrorListener errorCode:" + errorCode);
            // Marks the error so the keep-or-leave dialog stays hidden; every code is reported as
            // handled by returning true.
            hasPlayerError = true;
            switch (errorCode) {
                case -875574520:
                case -825242872:
                case -541478725:
                case -111:
                case -2:
                case -1:
                    // These codes only show the failure toast, with no retry and no cover.
                    showPlayFailed();
                    return true;
                case -11:
                case -5:
                case -110:
                case -2001:
                case -2002:
                case -2003:
                    // 首次出错时延迟重试一次
                    if (firstRetry) {
                        firstRetry = false;
                        uiHandler.sendEmptyMessageDelayed(errorRetryMsg, 2000);
                        return true;
                    }
                    setPlayerCover(true);
                    stopRemoteVideo();
                    return true;
                default:
                    return true;
            }
        }
    };
}
