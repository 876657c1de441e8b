/*
 * Runs a staged update screen: it checks the network, downloads pending update files through the
 * shared UpdateManager, connects to the device, uploads files to it (the slave before the master
 * when they are paired), waits out a reboot countdown and compares versions. The integer
 * currentRunFlag records the step reached (0 network, 1 download, 2 device connection, 3 upload, 4
 * reboot wait, 5 and 6 finished), and updateStepItem, currentStatusText, onClick and doTryAgain
 * all branch on it. Download, upload and reboot-timer callbacks only post messages to uiHandler,
 * whose handleMessage advances the flag and starts the next step. The operating flag blocks
 * retries and exit while a step runs, and updateOperating(false) ends an attempt and shows the
 * exit and retry buttons. updateMode, read from the launching intent, decides whether the flow
 * stops after the download and installs an APK (mode 0) or goes on to the device (modes 1 and 2).
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.update.model.UpgradeInfo;
import com.bririrex.app.sdk.bz.update.service.UpdateManager;
import com.bririrex.app.sdk.transfer.model.DownloadResult;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.transfer.callback.UploadCallback;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.VLoadStatusView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Implements the click listener itself, so one onClick serves the exit and retry buttons and the
 * five step rows that initViews wires to it.
 */
public class UpdateActivity extends AbsActionbarActivity implements View.OnClickListener {
    /**
     * Shared SDK update manager, fetched in onCreate; this screen sets its downloadCallback and
     * activityAlive fields and clears both in onDestroy.
     */
    UpdateManager updateMgr;
    /**
     * One row per step; their view fields are filled only in initViews, so setStatus,
     * setProgressText or setRowVisible must not run before it, or they would dereference null
     * views.
     */
    private LoadStatusRow connectRow   = new LoadStatusRow();
    private LoadStatusRow downloadRow  = new LoadStatusRow();
    private LoadStatusRow cameraConnRow = new LoadStatusRow();
    private LoadStatusRow uploadRow    = new LoadStatusRow();
    private LoadStatusRow rebootRow    = new LoadStatusRow();
    private LoadStatusRow successRow   = new LoadStatusRow();

    /**
     * Also serves as the set-up marker: initViews returns at once when it is non-null, so the view
     * lookups and listener wiring run only once even when initUpdateMode runs again for mode 2.
     */
    private View          animationLayout;
    private View          manualLayout;
    private TextView      exitButton;
    private TextView      againButton;
    /**
     * True while a step runs; doTryAgain returns early, the exit button shows a toast instead of
     * finishing, and the step rows ignore taps while it is set.
     */
    private boolean       operating    = false;

    /**
     * Step reached: 0 network check, 1 download, 2 device connection, 3 upload, 4 reboot wait, 5
     * finished, 6 finished with a follow-up (the APK install in mode 0, the switch to mode 2 in
     * mode 1).
     */
    int                   currentRunFlag = 0;
    /**
     * Looked up in initUpdateMode from the intent's uuid and bssid extras when the mode targets a
     * device; left null in mode 0 and kept across the switch from mode 1 to mode 2.
     */
    CameraDevice          currentDevice;
    /**
     * Upload targets for a paired master reached without a direct link, filled by
     * prepareDeviceList with the slave first; it stays empty for direct devices.
     */
    List<CameraDevice> devices = new ArrayList<CameraDevice>();
    /**
     * Resolved in initColors; the drawable and background fields hold resource ids rather than
     * drawables, and are applied with setBackgroundResource.
     */
    private int           grayTextColor;
    private int           blackTextColor;
    private int           whiteBgColor ;
    private int           defaultTextColor;
    private int           emptyDrawable;
    private int           themeButtonDrawable;
    private int           activeTextColor;
    private int           activeBgColor;
    private int           inactiveTextColor;
    private int           blueButtonBackground;
    private int           themeButtonBackground;
    private int           disabledButtonDrawable;

    /**
     * Progress holder for the file being downloaded, replaced on each MSG_DOWNLOAD_START or
     * created from the current item on the first progress message.
     */
    private DownloadTask downloadInfo;
    /**
     * Progress holder for uploads; uploadListener.onStart creates it before sending
     * MSG_UPLOAD_START, and the start and progress handlers read it.
     */
    private DownloadTask uploadInfo;

    /**
     * Download messages use the low range, upload messages add 0x100 and the reboot tick 0x200, so
     * codes from the three sources cannot collide in handleMessage.
     */
    final int MSG_DOWNLOAD_START    = 0x01;
    final int MSG_DOWNLOAD_PROGRESS = 0x02;
    final int MSG_DOWNLOAD_FINISH   = 0x03;
    final int MSG_DOWNLOAD_OBJECT   = 0x04;
    final int MSG_UNUSED_FIVE       = 0x05;

    final int MSG_UPLOAD_START      = 0x100 | 0x01;
    final int MSG_UPLOAD_PROGRESS   = 0x100 | 0x02;
    final int MSG_UPLOAD_FINISH     = 0x100 | 0x03;
    final int MSG_UPLOAD_ERROR      = 0x100 | 0x04;

    final int MSG_REBOOT_TICK       = 0x200 | 0x04;

    /**
     * 0 app, 1 camera, 2 edog, going by the title strings; it selects the title, the visible rows
     * and how the flow ends after the upload.
     */
    int updateMode = 0;
    /**
     * Device now receiving files; doUpload picks devices.get(0) first and moves to devices.get(1)
     * after a slave, and doTryAgain resets it to null before switching to mode 2.
     */
    CameraDevice          uploadDevice;
    /**
     * Countdown started after a camera-mode upload; showRebootWait cancels it and sets it back to
     * null.
     */
    private VTimer        rebootTimer;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * Must run before any row status change, since LoadStatusRow.setStatus and updateManualButton
     * read these fields; onCreate calls it before initUpdateMode for that reason.
     */
    private void initColors() {
        grayTextColor = getResources().getColor(R.color.comm_text_color_gray);
        blackTextColor = getResources().getColor(R.color.comm_text_color_black);
        whiteBgColor = getResources().getColor(R.color.comm_layout_bg_white);
        // The active, default and inactive fields are aliases of the gray, black and white values,
        // so changing one base color changes every state that shares it.
        defaultTextColor = blackTextColor;
        emptyDrawable = R.drawable.comm_empty_inexist;
        themeButtonDrawable = R.drawable.comm_sel_theme_big_btn;
        activeTextColor = blackTextColor;
        activeBgColor = whiteBgColor;
        inactiveTextColor = grayTextColor;
        blueButtonBackground = R.drawable.comm_blue_btn_back;
        themeButtonBackground = themeButtonDrawable;
        disabledButtonDrawable = R.drawable.comm_sel_theme_big_btn_disable;
    }

    /**
     * Prepares the screen for one mode and starts its first step: device lookup, starting flag,
     * title, views, row visibility, then doTryAgain. Called from onCreate and again from
     * doTryAgain to move from mode 1 to mode 2, so it must cope with views that already exist.
     */
    private void initUpdateMode(int updateMode) {
        this.updateMode = updateMode;
        // The lookup runs only while no device is known, so a mode switch reuses the device from
        // the previous pass.
        if (currentDevice == null && this.updateMode != 0) {
            String deviceUuid = getIntent().getStringExtra("extra_uuid");
            String bssid = getIntent().getStringExtra("extra_bssid");
            VLog.v("UpdateAcitvity", "device uuid : " + deviceUuid + ",bssid:" + bssid);
            currentDevice = SdkManager.getInstance().deviceManager.getDevice(deviceUuid, bssid);
        }
        VLog.v("UpdateAcitvity", "initUpdateMode--" + " updateMode：" + this.updateMode
                + " currentDevice：" + currentDevice);
        // If every update file is already downloaded, the network and download steps are skipped:
        // mode 0 goes straight to flag 6, device modes to the connection step 2; otherwise the
        // flow starts at the network check.
        if (updateMgr.isAllUpdateFileReady()) {
            if (this.updateMode == 0) {
                currentRunFlag = 6;
            } else {
                currentRunFlag = 2;
            }
        } else {
            currentRunFlag = 0;
        }
        VLog.v("UpdateAcitvity", "initUpdateMode--" + " currentRunFlag：" + currentRunFlag);
        updateTitle();
        initViews();
        // Hides the success banner that a previous pass may have shown, so a mode switch starts
        // without it.
        findViewById(R.id.update_animation_success_layout).setVisibility(View.GONE);
        // Mode 0 only downloads to the phone, so the phone-to-camera animations and the four
        // device-side rows are hidden; device modes hide only the standalone camera image, and
        // mode 2 also drops the reboot row because its upload finish goes straight to flag 5
        // without a countdown.
        if (this.updateMode == 0) {
            findViewById(R.id.update_animation_tween_phone_camera).setVisibility(View.GONE);
            findViewById(R.id.update_animation_frame_phone_camera).setVisibility(View.GONE);
            findViewById(R.id.update_animation_camera).setVisibility(View.GONE);
            cameraConnRow.setRowVisible(false);
            uploadRow.setRowVisible(false);
            rebootRow.setRowVisible(false);
            successRow.setRowVisible(false);
        } else {
            findViewById(R.id.update_animation_camera).setVisibility(View.GONE);
            if (this.updateMode == 2) {
                rebootRow.setRowVisible(false);
            }
        }
        manualLayout.setVisibility(View.GONE);
        // Dispatches on the flag just set, which starts either the network check (flag 0) or the
        // connect-and-upload flow (flag 2), or in mode 0 with flag 6 the install.
        doTryAgain();
    }

    /**
     * Posts a MSG_REBOOT_TICK each second after a one-second delay, carrying the seconds left; a
     * non-positive sec falls back to 300. Example: sec 3 sends 2, 1, 0 and then -1; the handler
     * starts the version check at 0 and stops the timer through showRebootWait at -1.
     */
    private void startRebootTimer(long sec) {
        if (sec <= 0) {
            sec = 5*60;
        }
        // Copied into a final local so the anonymous TimerTask can capture it as its starting
        // count.
        final long fsec = sec;
        rebootTimer = new VTimer("wait_camera_reboot_timer");
        rebootTimer.schedule(new TimerTask() {
            long deadline = fsec;
            @Override
            public void run() {
                deadline --;
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_REBOOT_TICK;
                // Any value below zero is sent as -1, so the handler needs only one test for the
                // end of the countdown.
                msg.arg1 = (int) deadline;
                if(deadline<0){
                    msg.arg1 = -1;
                }
                uiHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    /**
     * All screen changes from callbacks and the timer run here; the handler is built with this
     * activity and released in onDestroy.
     */
    WeakHandler<UpdateActivity> uiHandler = new WeakHandler<UpdateActivity>( this) {
        @Override
        public void handleMessage(Message msg) {
            String labelText;
            long size;
            switch (msg.what) {
                case MSG_DOWNLOAD_START: {
                    VLog.d("UpdateAcitvity","down_start");
                    labelText = getString(R.string.update_lable_status_download_file);
                    // The label shows which file of the batch is downloading: with
                    // getPendingItems(true) holding 3 items and getPendingItems(false) holding 2,
                    // it reads 3 - 2 + 1, i.e. (2/3).
                    int count = updateMgr.getPendingItems(true).size();
                    labelText = labelText + "(" + (count - updateMgr.getPendingItems(false).size() + 1) + "/" + count + ")";
                    size = (Long) msg.obj;
                    // A new DownloadTask is made at each file start, replacing the previous file's
                    // progress so the bar and size text describe this file.
                    if (downloadListener.currentItem != null) {
                        downloadInfo = new DownloadTask();
                        downloadInfo.totalSize = size;
                        String progressText = FileUtils.showFileSize(downloadInfo.downloadedSize)
                                + "/"
                                + FileUtils.showFileSize(downloadInfo.totalSize);
                        int progress = downloadInfo.getProgress();
                        downloadRow.setProgressText(progress, labelText, progressText);
                    }
                    break;
                }
                case MSG_DOWNLOAD_PROGRESS: {
                    size = (Long) msg.obj;
                    if (downloadListener.currentItem != null) {
                        // If progress arrives before any start message, the total is taken from
                        // the current item's fileSize instead.
                        if (downloadInfo == null) {
                            UpgradeInfo info = (UpgradeInfo) downloadListener.currentItem;
                            downloadInfo = new DownloadTask();
                            downloadInfo.totalSize = info.fileSize;
                        }
                        downloadInfo.downloadedSize = size;
                        String progressText = FileUtils.showFileSize(downloadInfo.downloadedSize)
                                + "/"
                                + FileUtils.showFileSize(downloadInfo.totalSize);
                        int progress = downloadInfo.getProgress();
                        // A null label keeps the file counter text written at start, because
                        // setProgressText skips empty labels.
                        downloadRow.setProgressText(progress, null, progressText);
                    }
                    break;
                }
                case MSG_DOWNLOAD_FINISH:
                    VLog.d("UpdateAcitvity","updateMgr.isAllUpdateFileReady():" + updateMgr.isAllUpdateFileReady());
                    // Every file finish lands here, but the flow moves on only once all files are
                    // ready; earlier finishes just wait for the next file's messages.
                    if (updateMgr.isAllUpdateFileReady()) {
                    // All finished.
                        updateMgr.downloadCallback = null;
                        // Mode 0 ends with the success banner and the install prompt; device modes
                        // go on to connect to the device and upload, starting at flag 2.
                        if (updateMode == 0) {
                            currentRunFlag = 6;
                            updateSuccess();
                            updateOperating(false);
                            installApk();
                        } else {
                            startUpdateFlow(true, true);
                        }
                    }
                    break;
                case MSG_DOWNLOAD_OBJECT:
                    // A download result object ends the attempt: the callback is detached and
                    // updateOperating(false) shows the retry button for the current step.
                    updateMgr.downloadCallback = null;
                    updateOperating(false);
                    break;
                case MSG_REBOOT_TICK:{
                    // Negative means the countdown is over and the timer is stopped; zero
                    // reconnects and checks the version; otherwise the reboot row shows the
                    // seconds left, e.g. label followed by (42s).
                    int sec = msg.arg1;
                    if (sec < 0) {
                        showRebootWait();
                    } else if (sec == 0) {
                        VLog.d("UpdateAcitvity","WAIT_REBOOT:"+"msg.arg1:"+msg.arg1);
                        startUpdateFlow(false, false);
                    } else {
                        labelText = getString(R.string.update_lable_status_camera_reboot);
                        rebootRow.setProgressText(0, labelText + "(" + sec + "s)", "");
                    }
                    break;
                }
                // Start and progress share one redraw; uploadListener.onStart creates uploadInfo
                // before either message can be sent.
                case MSG_UPLOAD_START:
                case MSG_UPLOAD_PROGRESS:{
                    uploadRow.setProgressText(uploadInfo.getProgress(), null, null);
                    break;
                }
                // If canUpdateNow() is false, another device of the master/slave pair still has to
                // be uploaded, so the flow restarts at the upload step and doUpload picks the
                // next uploadDevice.
                case MSG_UPLOAD_FINISH: {
                    if (canUpdateNow()) {
                        // Camera mode waits for the reboot: for a pair it takes the largest camera
                        // or edog reboot time among the targets, per hasUpgradeFile. Example: 60
                        // and 90 seconds yield 90; when no target has a positive time, info stays
                        // null and 300 seconds are used.
                        if (updateMode == 1) {
                            currentRunFlag = 4;
                            boolean isCamera = hasUpgradeFile();
                            UpgradeInfo info = null;
                            if (isDirectDevice()) {
                                info = updateMgr.infoStore.getInfo(currentDevice.deviceId);
                            } else {
                                long time = 0L;
                                for (CameraDevice d : devices) {
                                    UpgradeInfo in = updateMgr.infoStore.getInfo(d.deviceId);
                                    if (isCamera) {
                                        if (in.cameraRebootSec <= time) {
                                            continue;
                                        }
                                        time = in.cameraRebootSec;
                                    } else {
                                        if (in.edogRebootSec <= time) {
                                            continue;
                                        }
                                        time = in.edogRebootSec;
                                    }
                                    info = in;
                                }
                            }
                            if (info == null) {
                                startRebootTimer(300);
                            } else if (isCamera) {
                                startRebootTimer(info.cameraRebootSec);
                            } else {
                                startRebootTimer(info.edogRebootSec);
                            }
                            // Marks the reboot row as running; the return skips the fall-through
                            // into the error case, so the screen stays locked during the
                            // countdown.
                            updateStepItem(false);
                            return;
                        } else if (updateMode == 2) {
                            // Edog mode writes each upgraded version to the matching device by
                            // key, resets its upgrade progress, saves it and refreshes the
                            // manager, then falls through into the next case, whose
                            // updateOperating(false) shows flag 5 as finished.
                            currentRunFlag = 5;
                            List<UpgradeInfo> infos = new ArrayList<UpgradeInfo>();
                            if(updateMgr.upgradeInfos != null)
                                infos.addAll(updateMgr.upgradeInfos);
                            for (UpgradeInfo info : infos) {
                                if (!isDirectDevice()) {
                                    List<CameraDevice> devs = new ArrayList<CameraDevice>();
                                    if (devices != null)
                                        devs.addAll(devices);
                                    for (CameraDevice d : devs) {
                                        if (info.key.equalsIgnoreCase(d.deviceKey)) {
                                            d.edogVersion = info.version;
                                            d.upgradeProgress = 0;
                                            SdkManager.getInstance().deviceManager.deviceStore.updateDevice(d);
                                            updateMgr.refreshState();
                                            break;
                                        }
                                    }
                                } else {
                                    if (info.key.equalsIgnoreCase(currentDevice.deviceKey)) {
                                        currentDevice.edogVersion = info.version;
                                        currentDevice.upgradeProgress = 0;
                                        SdkManager.getInstance().deviceManager.deviceStore.updateDevice(currentDevice);
                                        updateMgr.refreshState();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Any other mode returns without changing the flag or unlocking the
                            // screen.
                            return;
                        }
                    } else {
                        startUpdateFlow(true, false);
                        return;
                    }
                }
                // Reached directly on an upload error and by fall-through from the mode 2 branch
                // above; either way the attempt ends.
                case MSG_UPLOAD_ERROR:
                    updateOperating(false);
                    break;
            }
        }
    };

    /**
     * Empty override, so the back key does nothing; leaving goes through the exit button, which is
     * refused while a step runs.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: updateMgr and the colors must be set before initUpdateMode, which reads
        // both and starts the first step.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity_layout);
        updateMgr = SdkManager.getInstance().updateManager;
        updateMgr.activityAlive = true;
        ScreenUtils.setTranslucentStatus(this,true);
        initColors();
        initUpdateMode(getIntent().getIntExtra("extra_update_mode", 0));
    }

    @Override
    protected void onDestroy() {
        // Stops the reboot timer and resets the animation, then detaches the download callback and
        // clears activityAlive before the handler is released.
        showRebootWait();
        updateAnimation(false, true);
        updateMgr.downloadCallback = null;
        updateMgr.activityAlive = false;
        uiHandler.release();
        super.onDestroy();
    }

    /**
     * Binds each LoadStatusRow to its layout views and wires click listeners. Only the download
     * and upload rows get a progress bar and only download gets a size text, so LoadStatusRow
     * checks those two for null.
     */
    private void initViews() {
        if (animationLayout != null) {
            return;
        }
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // The animation area is 70% of the shorter screen side: on a 1080x1920 screen that is 1080
        // * 7 / 10 = 756 pixels, at full width.
        int minLen = Math.min(dm.heightPixels, dm.widthPixels);
        int animHeight = minLen * 7 / 10;
        animationLayout = findViewById(R.id.update_animation_layout);
        ViewGroup.LayoutParams params = animationLayout.getLayoutParams();
        // Builds LinearLayout params when the view has none, otherwise resizes the existing ones
        // so their type is kept.
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, animHeight);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = animHeight;
        }
        animationLayout.setLayoutParams(params);
        connectRow.row = findViewById(R.id.load_status_internet_row);
        connectRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_internet_view);
        connectRow.statusText = (TextView) findViewById(R.id.load_status_conn_internet_text);
        connectRow.errorLayout = findViewById(R.id.error_layout_conn_internet);
        downloadRow.row = findViewById(R.id.load_status_downlad_row);
        downloadRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_downlad_view);
        downloadRow.statusText = (TextView) findViewById(R.id.load_status_download_text);
        downloadRow.errorLayout = findViewById(R.id.error_layout_downlad_view);
        downloadRow.progressBar = (ProgressBar) findViewById(R.id.load_status_download_progressBar);
        downloadRow.sizeText = (TextView) findViewById(R.id.load_status_download_progressBar_size);
        cameraConnRow.row = findViewById(R.id.load_status_conn_camera_row);
        cameraConnRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_conn_camera_view);
        cameraConnRow.statusText = (TextView) findViewById(R.id.load_status_conn_camera_text);
        cameraConnRow.errorLayout = findViewById(R.id.error_layout_conn_camera);
        uploadRow.row = findViewById(R.id.load_status_upload_row);
        uploadRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_upload_view);
        uploadRow.statusText = (TextView) findViewById(R.id.load_status_upload_text);
        uploadRow.errorLayout = findViewById(R.id.error_layout_upload);
        uploadRow.progressBar = (ProgressBar) findViewById(R.id.load_status_upload_progressBar);
        rebootRow.row = findViewById(R.id.load_status_wait_reboot_row);
        rebootRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_wait_reboot_view);
        rebootRow.statusText = (TextView) findViewById(R.id.load_status_wait_reboot_text);
        rebootRow.errorLayout = findViewById(R.id.error_layout_wait_reboot);
        successRow.row = findViewById(R.id.load_status_success_row);
        successRow.statusView = (VLoadStatusView) findViewById(R.id.load_status_success_view);
        successRow.statusText = (TextView) findViewById(R.id.load_status_success_text);
        successRow.errorLayout = findViewById(R.id.error_layout_success_reboot);
        manualLayout = findViewById(R.id.update_manual_layout);
        exitButton = (TextView) findViewById(R.id.update_exit_btn);
        againButton = (TextView) findViewById(R.id.update_again_btn);

        exitButton.setOnClickListener(this);
        againButton.setOnClickListener(this);
        // Step rows are clickable so a stalled step can lead to settings or help; onClick filters
        // the taps by flag and operating.
        findViewById(R.id.load_status_internet_row).setOnClickListener(this);
        findViewById(R.id.load_status_downlad_row).setOnClickListener(this);
        findViewById(R.id.load_status_conn_camera_row).setOnClickListener(this);
        findViewById(R.id.load_status_upload_row).setOnClickListener(this);
        findViewById(R.id.load_status_wait_reboot_row).setOnClickListener(this);
    }

    /**
     * Picks the title string by mode; any value other than 0, 1 or 2 shows an empty title.
     */
    private void updateTitle() {
        String title;
        switch (updateMode) {
            case 0:
                title = getString(R.string.update_title_app_text);
                break;
            case 1:
                title = getString(R.string.update_title_camera_text);
                break;
            case 2:
                title = getString(R.string.update_title_edog_text);
                break;
            default:
                title = "";
                break;
        }
        ((TextView) findViewById(R.id.update_title_text)).setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device modes retry on return, for example after visiting Wi-Fi settings or a help page.
        // The first onResume after onCreate finds operating already set by the step initUpdateMode
        // started, so the flow is not launched twice; mode 0 never retries here.
        if(updateMode != 0)
            doTryAgain();
    }

    /**
     * True locks the screen and greys the buttons, keeping the retry button's current visibility.
     * False unlocks, marks the current row with the error state through updateStepItem(true),
     * stops the animation and shows the manual buttons; at flags 5 and 6 updateStepItem only marks
     * every row as passed.
     */
    private void updateOperating(boolean operating) {
        VLog.v("UpdateAcitvity", "updateOperating--" + " operating: " + operating);
        if (operating) {
            this.operating = true;
            boolean showAgainBtn = (againButton.getVisibility() == View.VISIBLE);
            updateManualButton(false, showAgainBtn, false);
        } else {
            this.operating = false;
            updateStepItem(true);
            updateAnimation(false, true);
            // Flag 6 offers a follow-up on the retry button (install in mode 0, otherwise the edog
            // upload label), flag 5 hides the retry button, and any other flag offers a plain
            // retry.
            if (currentRunFlag == 6) {
                if (updateMode == 0) {
                    againButton.setText(R.string.update_btn_again_install);
                } else {
                    againButton.setText(R.string.update_btn_again_upload_edog);
                }
                updateManualButton(true, true, true);
            } else if (currentRunFlag == 5) {
                updateManualButton(true, false, true);
            } else {
                againButton.setText(R.string.update_btn_again_common);
                updateManualButton(true, true, true);
            }
        }
    }

    /**
     * Resets every animation view to its idle image first, so a call with run false acts as a
     * stop. With run true, upload true animates the cloud-to-phone pair and false the
     * phone-to-camera pair.
     */
    final void updateAnimation(boolean run, boolean upload) {
        ImageView cloudView = (ImageView) findViewById(R.id.update_animation_cloud);
        ImageView phoneView = (ImageView) findViewById(R.id.update_animation_phone);
        ImageView cameraView = (ImageView) findViewById(R.id.update_animation_camera);
        ImageView frameCloudPhone = (ImageView) findViewById(R.id.update_animation_frame_cloud_phone);
        ImageView tweenCloudPhone = (ImageView) findViewById(R.id.update_animation_tween_cloud_phone);
        ImageView framePhoneCamera = (ImageView) findViewById(R.id.update_animation_frame_phone_camera);
        ImageView tweenPhoneCamera = (ImageView) findViewById(R.id.update_animation_tween_phone_camera);

        Drawable frameAnim = frameCloudPhone.getDrawable();
        // Both frame animations are stopped before their drawables are replaced with the still
        // frame.
        if (frameAnim != null && frameAnim instanceof AnimationDrawable) {
            ((AnimationDrawable) frameAnim).stop();
        }
        frameAnim = framePhoneCamera.getDrawable();
        if (frameAnim != null && frameAnim instanceof AnimationDrawable) {
            ((AnimationDrawable) frameAnim).stop();
        }

        frameCloudPhone.setImageResource(R.drawable.update_loading_frame_0);
        framePhoneCamera.setImageResource(R.drawable.update_loading_frame_0);
        tweenCloudPhone.clearAnimation();
        tweenCloudPhone.setVisibility(View.GONE);
        tweenPhoneCamera.clearAnimation();
        tweenPhoneCamera.setVisibility(View.GONE);

        cloudView.setImageResource(R.drawable.update_cloud_unwork);
        phoneView.setImageResource(R.drawable.update_phone_unwork);
        cameraView.setImageResource(R.drawable.update_camera_unwork);
        if (!run) {
            return;
        }
        Animation tween = AnimationUtils.loadAnimation(this, R.anim.update_loading_tween);
        tween.setRepeatCount(Animation.INFINITE);
        if (upload) {
            cloudView.setImageResource(R.drawable.update_cloud_working);
            phoneView.setImageResource(R.drawable.update_phone_working);
            frameCloudPhone.setImageResource(R.drawable.update_loading_frame);
            frameAnim = frameCloudPhone.getDrawable();
        } else {
            phoneView.setImageResource(R.drawable.update_phone_working);
            cameraView.setImageResource(R.drawable.update_camera_working);
            framePhoneCamera.setImageResource(R.drawable.update_loading_frame);
            frameAnim = framePhoneCamera.getDrawable();
        }
        ((AnimationDrawable) frameAnim).start();
    }

    @Override
    public void onClick(View v) {
        // Exit is refused with a toast naming the current step while operating. Step rows respond
        // only when idle and when their own step is the one reached: the network row opens Wi-Fi
        // settings at flag 0, the others open UpdateHelpActivity with help index 0 to 3 for flags
        // 1 to 4.
        if (v.getId() == R.id.update_exit_btn) {
            if (operating) {
                ToastUtils.showToast(MessageFormat.format(getString(R.string.update_msg_exit_disable), currentStatusText()));
            } else {
                finish();
            }
        } else if (v.getId() == R.id.update_again_btn) {
            // The retry button is not gated here; doTryAgain itself returns while a step runs.
            doTryAgain();
        } else if (v.getId() == R.id.load_status_internet_row) {
            if (operating)
                return;
            if (currentRunFlag == 0) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            return;
        } else if (v.getId() == R.id.load_status_downlad_row) {
            if (operating)
                return;
            if (currentRunFlag != 1) {
                return;
            }
            Intent intent = new Intent(this, UpdateHelpActivity.class);
            intent.putExtra("extra_help_index", 0);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.load_status_conn_camera_row) {
            if (operating)
                return;
            if (currentRunFlag != 2) {
                return;
            }
            Intent intent = new Intent(this, UpdateHelpActivity.class);
            intent.putExtra("extra_help_index", 1);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.load_status_upload_row) {
            if (operating)
                return;
            if (currentRunFlag != 3) {
                return;
            }
            Intent intent = new Intent(this, UpdateHelpActivity.class);
            intent.putExtra("extra_help_index", 2);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.load_status_wait_reboot_row) {
            if (operating)
                return;
            if (currentRunFlag != 4) {
                return;
            }
            Intent intent = new Intent(this, UpdateHelpActivity.class);
            intent.putExtra("extra_help_index", 3);
            startActivity(intent);
            return;
        }
    }

    /**
     * showLayout can only show the manual layout, never hide it; showBlueBtn toggles the retry
     * button; showTxtBtn picks active or inactive colors. In the active case the retry button
     * takes the blue background at flag 6 and the theme background otherwise.
     */
    private void updateManualButton(boolean showTxtBtn, boolean showBlueBtn, boolean showLayout) {
        VLog.v("UpdateAcitvity", "updateManualBtn--"
                + " enable: " + showTxtBtn
                + " isTwoBtn: " + showBlueBtn
                + " isForceShow: "+showLayout);
        if (showLayout) {
            manualLayout.setVisibility(View.VISIBLE);
        }
        againButton.setVisibility(showBlueBtn ? View.VISIBLE : View.GONE);
        if (showTxtBtn) {
            exitButton.setTextColor(activeTextColor);
            againButton.setTextColor(activeBgColor);
            int bgRes = currentRunFlag == 6 ? blueButtonBackground : themeButtonBackground;
            againButton.setBackgroundResource(bgRes);
        } else {
            exitButton.setTextColor(inactiveTextColor);
            againButton.setBackgroundResource(disabledButtonDrawable);
            againButton.setTextColor(inactiveTextColor);
        }
    }

    private boolean checkDeviceUpgradable(CameraDevice device) {
        // False when no upgrade info is stored for the device; the version test uses
        // UpdateManager.isVersionNewer with the device version first and the required version
        // second.
        UpgradeInfo info = updateMgr.infoStore.getInfo(device.deviceId);
        // a required version means the device firmware has to be at least that version first
        return info != null && (
                StringUtils.isEmpty(info.requiredVersion)
                || UpdateManager.isVersionNewer(device.version, info.requiredVersion));
    }

    /**
     * Built once per update mode, since a non-empty list returns early, and only for a master reached without a
     * direct link. The slave is added before the master, and each only if it needs the upgrade.
     * That order is what doUpload and uploadListener.onStart rely on when they read
     * devices.get(0) and devices.get(1).
     */
    final void prepareDeviceList() {
        if (!devices.isEmpty()) {
            return;
        }
        // Non-masters, direct links and a missing device use currentDevice alone, so no list is
        // built for them.
        if (currentDevice == null ||
            !currentDevice.isMaster() ||
            currentDevice.isDirect()) {
            return;
        }
        if (updateMode == 1) {
            if (updateMgr.needsCameraUpgrade(currentDevice.getSlaveDevice())) {
                devices.add(currentDevice.getSlaveDevice());
            }
            // The master is appended only when it also needs the upgrade, so the list holds only
            // the slave, only the master, or the slave and then the master.
            if (!updateMgr.needsCameraUpgrade(currentDevice)) {
                return;
            }
        } else if (updateMode == 2) {
            if (updateMgr.needsEdogUpgrade(currentDevice.getSlaveDevice())) {
                devices.add(currentDevice.getSlaveDevice());
            }
            if (!updateMgr.needsEdogUpgrade(currentDevice)) {
                return;
            }
        } else {
            return;
        }
        devices.add(currentDevice);
    }

    /**
     * Redraws every row from the flag: earlier rows get status 3, the current row 2 when
     * errorEcued and 1 otherwise, later rows 0. Flags 5 and 6 give all six rows status 3 and
     * return before the success row reset; any other unknown flag only changes the status text.
     */
    final void updateStepItem(boolean errorEcued) {
        VLog.v("UpdateAcitvity", "updateStepItem--"
                + " isErrorOccur: " + errorEcued
                + " currentRunFlag: " + currentRunFlag);
        TextView statusText = (TextView) findViewById(R.id.update_run_flag_text);
        // The step text above the rows shows "- -" after an error and the current step name
        // otherwise.
        statusText.setText(errorEcued ? "- -" : currentStatusText());
        switch (currentRunFlag) {
            case 0:
                if (errorEcued) {
                    connectRow.setStatus(2);
                } else {
                    connectRow.setStatus(1);
                }
                downloadRow.setStatus(0);
                cameraConnRow.setStatus(0);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
            break;
            case 1:
                if (errorEcued) {
                    downloadRow.setStatus(2);
                } else {
                    downloadRow.setStatus(1);
                }
                connectRow.setStatus(3);
                cameraConnRow.setStatus(0);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
            break;
            case 2:
                if (errorEcued) {
                    cameraConnRow.setStatus(2);
                } else {
                    cameraConnRow.setStatus(1);
                }
                connectRow.setStatus(3);
                downloadRow.setStatus(3);
                uploadRow.setStatus(0);
                rebootRow.setStatus(0);
            break;
            case 3:
                if (errorEcued) {
                    uploadRow.setStatus(2);
                } else {
                    uploadRow.setStatus(1);
                }
                connectRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                rebootRow.setStatus(0);
                break;
            case 4:
                if (errorEcued) {
                    rebootRow.setStatus(2);
                } else {
                    rebootRow.setStatus(1);
                }
                connectRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                uploadRow.setStatus(3);
            break;
            case 6:
            case 5:
                connectRow.setStatus(3);
                downloadRow.setStatus(3);
                cameraConnRow.setStatus(3);
                uploadRow.setStatus(3);
                rebootRow.setStatus(3);
                successRow.setStatus(3);
            return;
            default:
            return;
        }
        // Reached only for flags 0 to 4, keeping the success row at status 0 until a finishing
        // flag.
        successRow.setStatus(0);
    }

    /**
     * @param upload
     *            true:  upload the update files to the device
     *            false: wait for the camera reboot and check the version
     * @param checkDownload true to start at the camera connection step, false to start at the upload step
     */
    private void startUpdateFlow(final boolean upload, boolean checkDownload) {
        // Locks the screen before connecting; the failure branches below unlock it again with
        // updateOperating(false).
        updateOperating(true);
        if (upload) {
            currentRunFlag = checkDownload ? 2 : 3;
        } else {
            // For the version check connected is cleared, so the callbacks below run connectDevice
            // again after the reboot instead of going straight to proceed on the old link.
            currentRunFlag = 4;
            currentDevice.connected = false;
        }
        updateStepItem(false);
        // netMgr comes from the base activity; onPreConn and onConnectResult both route to
        // connectDevice or proceed depending on currentDevice.connected.
        super.netMgr.connectDevice(currentDevice, new ConnectListener() {
            @Override
            public void onException(int errCode) {
            }

            @Override
            public boolean onPreConn(boolean success, boolean isManual) {
                if (success) {
                    if (!currentDevice.connected) {
                        connectDevice();
                    } else {
                        proceed();
                    }
                }
                return success;
            }

            @Override
            public void onConnectResult(boolean success, boolean isNetOK) {
                if (success) {
                    if (!currentDevice.connected) {
                        connectDevice();
                    }else{
                        proceed();
                    }
                } else {
                    // Posted through uiHandler so that the unlock and row redraw run on the
                    // handler's thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateOperating(false);
                        }
                    });
                }
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            // The upload or the version check, on the UI thread: the connect callbacks come on the connecting
            // thread, and both steps redraw the screen's rows, which only the UI thread may touch.
            void proceed() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (upload) {
                            doUpload();
                        } else {
                            checkVersion();
                        }
                    }
                });
            }

            // Connects on a background VRunnable, then waits 5 s for a direct device or 20 s for a
            // paired master before posting the upload or the version check; a non-zero errCode
            // ends the attempt instead.
            void connectDevice(){
                VLog.d("UpdateAcitvity","doConnDevice()");
                new VRunnable("devMgr_connectToDev") {
                    int errCode = -1;
                    @Override
                    public void vrun() {
                        errCode = SdkManager.getInstance().deviceManager.connectDevice(currentDevice, currentDevice.connectType, false);
                        VLog.d("UpdateAcitvity","---errCode---" + errCode + "  currentDevice:"+ currentDevice.version + " currentDevice.eDogVersion:" + currentDevice.edogVersion);
                        if ( errCode == 0) {
                            if (isDirectDevice()){
                                TimeUtils.sleep(5000);
                            } else {
                                TimeUtils.sleep(20000);
                                VLog.d("UpdateAcitvity","---errCode---" + errCode + "  currentDevice.getSlaveDev():"+ currentDevice.getSlaveDevice().version + " currentDevice.getSlaveDev().eDogVersion:" + currentDevice.getSlaveDevice().edogVersion);
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(upload) {
                                        doUpload();
                                    } else {
                                        checkVersion();
                                    }
                                }
                            });
                        } else {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateOperating(false);
                                }
                            });
                        }
                    }
                }.start();
            }

            // Sets flag 3, builds the target list, picks the next device and starts
            // updateMgr.upload with uploadListener. It runs only for a slave-enabled device that
            // is not a slave, or one that has a slave; any other device ends the attempt.
            void doUpload() {
                VLog.d("UpdateAcitvity","doUpload()");
                currentRunFlag = 3;
                prepareDeviceList();
                updateStepItem(false);
                if (currentDevice.isSlaveEnabled() &&
                    !currentDevice.isSlaveDevice()
                    || currentDevice.hasSlave()) {
                    // A paired master whose list came out empty has nothing to upload, so the
                    // attempt ends here.
                    if (currentDevice.isMaster() && devices.size() == 0
                            && !currentDevice.isDirect()) {
                        updateOperating(false);
                        return;
                    }
                    // 主从机，先升级从机,然后再主机
                    if(isDirectDevice()) {
                        uploadDevice = currentDevice;
                    }else if(uploadDevice == null) {
                        uploadDevice = devices.get(0);
                    } else if (uploadDevice.isSlaveDevice() && devices.size() == 2) {
                        uploadDevice = devices.get(1);
                    }
                    updateAnimation(true, false);
                    updateMgr.upload(uploadDevice, uploadListener);
                } else {
                    updateOperating(false);
                }
            }

            // Camera mode only: copies the stored upgrade version onto the slave at devices.get(0)
            // and saves it, because the version check compares only currentDevice against its
            // upgrade info.
            void syncDeviceInfo() {
                if(updateMode != 1)
                    return;
                CameraDevice dev = devices.get(0);
                if (dev == null || !dev.isSlaveDevice()) {
                    return;
                }
                UpgradeInfo info = updateMgr.infoStore.getInfo(dev.deviceId);
                if (info == null) {
                    return;
                }
                dev.version = info.version;
                SdkManager.getInstance().deviceManager.deviceStore.saveDevice(dev);
            }

            // Compares currentDevice.version with its stored upgrade version, ignoring case; a
            // list holding only the slave counts as equal without a comparison. On a match the
            // flag becomes 6 if any target still has an edog update pending, else 5, and the
            // success banner shows; the attempt ends either way.
            void checkVersion() {
                VLog.d("UpdateAcitvity","doCheckVersion");
                boolean versionEqual = false;
                if (isDirectDevice()) {
                    UpgradeInfo info = updateMgr.infoStore.getInfo(currentDevice.deviceId);
                    if (info != null) {
                    VLog.d("UpdateAcitvity","---info---："+info.version  + "   currentDevice.version:" + currentDevice.version);
                        versionEqual = currentDevice.version.equalsIgnoreCase(info.version);
                    }
                } else if(devices.size() ==1 && devices.get(0).isMaster()){
                    UpgradeInfo info = updateMgr.infoStore.getInfo(currentDevice.deviceId);
                    if(info !=null){
                        versionEqual = currentDevice.version.equalsIgnoreCase(info.version);
                    }
                } else if (devices.size() ==1 && devices.get(0).isSlaveDevice()){
                    syncDeviceInfo();
                    versionEqual = true;
                } else if (devices.size() == 2) {
                    UpgradeInfo info = updateMgr.infoStore.getInfo(currentDevice.deviceId);//检查主机升级包版本
                    versionEqual = info != null && currentDevice.version.equalsIgnoreCase(info.version);
                    syncDeviceInfo();
                }
                // With no match, for example an empty list for a paired master or an unequal
                // version, the flag stays 4, so the retry button repeats the reconnect and version
                // check.
                boolean needsEdog = false;
                if (versionEqual) {
                    if (isDirectDevice()) {
                        needsEdog = updateMgr.hasPendingEdogUpdate(currentDevice);
                    } else {
                        for (CameraDevice d : devices) {
                            if (updateMgr.hasPendingEdogUpdate(d)) {
                                needsEdog = true;
                            }
                        }
                    }
                    currentRunFlag = needsEdog ? 6 : 5;
                    updateSuccess();
                }
                updateOperating(false);
            }
        });
    }

    /**
     * These callbacks only fill uploadInfo and post messages; every screen change for uploads
     * happens in uiHandler.
     */
    UploadCallback uploadListener = new UploadCallback() {

        @Override
        public void onFinish(String uploadFile) {
            VLog.d("UpdateAcitvity","onFinish：" + "uploadFile"+uploadFile);
            uiHandler.sendEmptyMessage(MSG_UPLOAD_FINISH);
        }

        @Override
        public void onUploadProgress(long size) {
            VLog.d("UpdateAcitvity","upListener onUploadSize：" + "size"+size);
            uploadInfo.downloadedSize = size;
            uiHandler.sendEmptyMessage(MSG_UPLOAD_PROGRESS);
        }

        @Override
        public void onError(Exception e) {
            uiHandler.sendEmptyMessage(MSG_UPLOAD_ERROR);
            VLog.e("UpdateAcitvity","onUpError"+e);
        }

        @Override
        public void onStart(long fileSize) {
            VLog.d("UpdateAcitvity"," onStart：" + "fileSize"+fileSize);
            // For a single target the bar covers one file. When the slave of a pair starts, the
            // total adds the master's stored fileSize, e.g. 40 MB plus 60 MB gives 100 MB; when
            // the master then starts, neither branch matches and that combined holder is reused.
            if (isDirectDevice() || devices.size() == 1) {
                uploadInfo = new DownloadTask();
                uploadInfo.totalSize = fileSize;
            } else if (!isDirectDevice() && uploadDevice.isSlaveDevice()) {
                long pairedFileSize = updateMgr.infoStore.getInfo(devices.get(1).deviceId).fileSize;
                uploadInfo = new DownloadTask();
                uploadInfo.totalSize = pairedFileSize + fileSize;
            }
            // Fallback when neither branch created a holder, sized to this file alone.
            if(uploadInfo ==null){
                uploadInfo = new DownloadTask();
                uploadInfo.totalSize = fileSize;
            }
            uiHandler.sendEmptyMessage(MSG_UPLOAD_START);
        }
    };

    /**
     * Forwards each download event to uiHandler as a message carrying the size, result object or
     * path; isCancelled reports false and onError posts nothing.
     */
    private DownloadCallback downloadListener = new DownloadCallback() {

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onStart(long fileSize) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DOWNLOAD_START, fileSize));
        }

        @Override
        public void onDownloadObject(DownloadResult data) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DOWNLOAD_OBJECT, data));
        }

        @Override
        public void onProgress(long totalWriten) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, totalWriten));
        }

        @Override
        public void onError(String url) {
        }

        @Override
        public void onFinish(String filePath) {
            VLog.v("UpdateAcitvity", "onFinish(String downedFile) "+ filePath);
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DOWNLOAD_FINISH, filePath));
        }
    };

    /**
     * True for a device without slave support, for a slave itself, or for a directly linked
     * device; only a slave-enabled master-side device without a direct link goes through the
     * devices list. It dereferences currentDevice, so it needs a device mode.
     */
    final boolean isDirectDevice() {
        // Direct link?
        if (!currentDevice.isSlaveEnabled() || currentDevice.isSlaveDevice()) {
            return true;
        }
        if (currentDevice.isDirect()) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the upload just finished was the last: a direct device, a master or a lone
     * slave ends the upload phase, while a slave with the master still queued sends the flow back
     * to doUpload.
     */
    private boolean canUpdateNow(){
        if(isDirectDevice())
            return true;
        if(uploadDevice.isMaster())
            return true;
        if(uploadDevice.isSlaveDevice() && devices.size() == 1)
            return true;
        return false;
    }

    /**
     * Returns false outside camera mode. For a pair it is true as soon as one target passes
     * checkDeviceUpgradable, and MSG_UPLOAD_FINISH uses it to choose the camera or the edog reboot
     * time.
     */
    private boolean hasUpgradeFile() {
        if (updateMode != 1) {
            return false;
        }
        if (isDirectDevice()) {
            return isCurrentDeviceUpgradable();
        }
        for (CameraDevice d : devices) {
            if (checkDeviceUpgradable(d)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCurrentDeviceUpgradable() {
        return checkDeviceUpgradable(currentDevice);
    }

    /**
     * Flag 6 and unknown flags give an empty string, which is then what the exit toast and the
     * status text show.
     */
    private String currentStatusText() {
        int resId;
        switch (currentRunFlag) {
            case 0:
                resId = R.string.update_lable_status_switch_internet;
                break;
            case 1:
                resId = R.string.update_lable_status_download_file;
                break;
            case 2:
                resId = R.string.update_lable_status_connect_camera;
                break;
            case 3:
                resId = R.string.update_lable_status_upload_to_camera;
                break;
            case 4:
                resId = R.string.update_lable_status_wait_camera_reboot;
                break;
            case 5:
                resId = R.string.update_lable_status_camera_newest;
                break;
            default:
                return "";
        }
        return getString(resId);
    }

    /**
     * Shows the success banner with a mode-specific text (mode 2 keeps the layout's own text),
     * refreshes the manager's state and redraws the rows; each caller sets a finishing flag first,
     * so every row shows as passed.
     */
    final void updateSuccess() {
        VLog.v("UpdateAcitvity", "updateSuccess--" + " updateMode: " + updateMode);
        findViewById(R.id.update_animation_success_layout).setVisibility(View.VISIBLE);
        if (updateMode == 0) {
            TextView successTextView = (TextView) findViewById(R.id.update_animation_success_text);
            successTextView.setText(R.string.update_lable_status_download_ok);
        } else if (updateMode == 1) {
            TextView successTextView = (TextView) findViewById(R.id.update_animation_success_text);
            successTextView.setText(R.string.update_lable_status_camera_newest);
        }
        updateMgr.refreshState();
        updateStepItem(false);
    }

    /**
     * Restarts from the stored flag: 0 and 1 rerun the network check, 2 and 3 connect and upload,
     * 4 reconnects and checks the version. At 6, mode 0 reinstalls the APK and mode 1 reruns setup
     * as mode 2; flag 5, and flag 6 in mode 2, do nothing.
     */
    private void doTryAgain() {
        VLog.v("UpdateAcitvity", "doTryAgain-- isOperating: " + operating);
        if (operating) {
            return;
        }
        VLog.v("UpdateAcitvity", "doTryAgain--" + " currentRunFlag：" + currentRunFlag);
        switch (currentRunFlag) {
            case 0:
            case 1:
                startNetworkCheck();
                break;
            case 2:
            case 3:
                startUpdateFlow(true, true);
                break;
            case 4:
                startUpdateFlow(false, false);
                break;
            case 6:
                if (updateMode == 0) {
                    updateSuccess();
                    updateOperating(false);
                    installApk();
                }else if (updateMode == 1){
                    // Clearing the list matters: prepareDeviceList returns early on a non-empty
                    // list, so without this mode 2 would reuse the camera-mode targets.
                    devices.clear();
                    uploadDevice = null;
                    initUpdateMode(2);
                }
            case 5:
        }
    }

    /**
     * Locks the screen at flag 0 and asks netMgr.checkNetwork, whose Comparable callback receives
     * the connection state: connected starts the download, otherwise the device link is
     * reconnected and the download starts once that succeeds.
     */
    private void startNetworkCheck() {
        currentRunFlag = 0;
        updateStepItem(false);
        updateOperating(true);

        // compareTo serves as a one-argument callback here and returns 0 in every case.
        super.netMgr.checkNetwork(new Comparable<Boolean>() {

            @Override
            public int compareTo(Boolean isConnected) {
                if(isConnected)
                    doDown(true);
                else
                    netMgr.reconnectDevice(new ConnectListener() {

                        @Override
                        public void onException(int errCode) {
                        }

                        @Override
                        public boolean onPreConn(boolean success, boolean direct) {
                            // onPreConn starts the download only for a successful direct
                            // connection and reports the same combined result.
                            if (success && direct) {
                                doDown(true);
                            }
                            return success && direct;
                        }

                        @Override
                        public void onConnectResult(boolean success, boolean isNetOK) {
                            if (success) {
                                doDown(true);
                            }else{
                                updateOperating(false);
                            }
                        }

                        @Override
                        public boolean onConnecting() {
                            return false;
                        }

                    });//如果检测网络失败，尝试重新连接设备

                return 0;
            }

            // autoFlag true starts the download at once; false first asks in a non-cancelable
            // dialog that shows the total file size, where confirm starts the same download and
            // cancel ends the attempt.
            void doDown(boolean autoFlag) {
                VLog.d("UpdateAcitvity", "doDown");
                if (autoFlag) {
                    currentRunFlag = 1;
                    updateStepItem(false);
                    // Set before startDownload so that events from this download reach
                    // downloadListener.
                    updateMgr.downloadCallback = downloadListener;
                    updateMgr.startDownload();
                    updateAnimation(true, true);
                    String labelText = getString(R.string.update_lable_status_download_file);
                    int count = updateMgr.getPendingItems(true).size();
                    labelText = labelText + "(" + (count - updateMgr.getPendingItems(false).size() + 1) + "/" + count + ")";
                    // First label before any start message arrives, built with the same file
                    // counter formula as MSG_DOWNLOAD_START.
                    downloadRow.setProgressText(0, labelText, "");
                }else{
                    long updateFileSize = updateMgr.getUpdateFileSize();
                    String msg = String.format(getString(R.string.about_con_version_hasnew_wifi_notconnect), FileUtils.showFileSize(updateFileSize));
                    ConfirmDialog dialog = DialogFactory.createConfirmDialog(UpdateActivity.this, msg);
                    dialog.cancelable = false;
                    dialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            currentRunFlag = 1;
                            updateStepItem(false);
                            updateMgr.downloadCallback = downloadListener;
                            updateMgr.startDownload();
                            updateAnimation(true, true);
                            String labelText = getString(R.string.update_lable_status_download_file);
                            int count = updateMgr.getPendingItems(true).size();
                            labelText = labelText + "(" + (count - updateMgr.getPendingItems(false).size() + 1) + "/" + count + ")";
                            downloadRow.setProgressText(0, labelText, "");
                        }
                    });
                    dialog.setOnCancelListener(new ResultCallback() {
                        @Override
                        public Object onResult(Object result) {
                            updateOperating(false);
                            return null;
                        }
                    });
                    dialog.show();
                }
            }

        });
    }

    /**
     * View bundle for one step row; progressBar and sizeText stay null for rows that lack them, so
     * both update methods check them first.
     */
    private class LoadStatusRow {
        View                 row;
        VLoadStatusView      statusView;
        TextView             statusText;
        View                 errorLayout;
        ProgressBar          progressBar;
        TextView sizeText;

        /**
         * Resets the row, then applies a status: 0 gray text, 1 dark text with the progress views
         * shown, 2 theme background with white text and the error layout, 3 default text; other
         * values keep the reset state with the text color unchanged.
         */
        void setStatus(int status) {
            row.setBackgroundResource(emptyDrawable);
            statusView.setStatus(status);
            errorLayout.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (sizeText != null) {
                sizeText.setVisibility(View.INVISIBLE);
            }
            switch (status) {
                case 0:
                    statusText.setTextColor(grayTextColor);
                    return;
                case 2:
                    row.setBackgroundResource(themeButtonDrawable);
                    statusText.setTextColor(whiteBgColor);
                    errorLayout.setVisibility(View.VISIBLE);
                    return;
                case 1:
                    statusText.setTextColor(blackTextColor);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (sizeText != null) {
                        sizeText.setVisibility(View.VISIBLE);
                    }
                    return;
                case 3:
                    statusText.setTextColor(defaultTextColor);
                    return;
            }
        }

        /**
         * A null or empty label or text leaves the current text in place, so passing null for both
         * updates only the bar.
         */
        void setProgressText(int percent, String label, String text) {
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }
            if (!StringUtils.isEmpty(label)) {
                statusText.setText(label);
            }
            if (sizeText != null && !StringUtils.isEmpty(text)) {
                sizeText.setText(text);
            }
        }

        void setRowVisible(boolean visible) {
            row.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Opens the system package installer on the downloaded file through an ACTION_VIEW intent in a
     * new task; it does nothing when there is no info, no local path or no file on disk.
     */
    private void installApk() {
        UpgradeInfo info = updateMgr.getApkInfo();
        if (info != null && !StringUtils.isEmpty(info.localPath)) {
            File apkFile = new File(info.localPath);
            if (apkFile.exists()) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                startActivity(installIntent);
            }
        }

    }

    /**
     * Resets the reboot row label without a countdown and stops the timer; a second call finds the
     * timer null and only resets the label.
     */
    private void showRebootWait() {
        rebootRow.setProgressText(0, getString(R.string.update_lable_status_camera_reboot), "");
        if (rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
        }
    }

}
