/*
 * Shows the storage state of a connected camera's memory card and lets the user format it.
 * onMessage supplies the device, the services and the cached stats before the view is built.
 * onResume, and every storage or record message this fragment subscribes to, runs loadStorageStat.
 * That method queries the card in the background and then, on the UI thread, fills either the
 * smart-card health panel or the dated usage chart, followed by updateWarnings and
 * updateFormatState. A confirmed format request sets remoteStatis.isFormatting, which opens a wait
 * dialog driven by a 400 ms timer; the timer thread reaches the dialog only through
 * messageHandler.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.event.center.CloudAlbumStats;
import com.bririrex.app.sdk.bz.device.SdcardChecker;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.CameraState;
import com.bririrex.app.sdk.bz.device.model.StorageStat;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.ArcProgressView;
import com.bririrex.app.ui.widget.CircleChartView;
import com.bririrex.app.ui.widget.LineChartView;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.WaitDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Acts as a MessageListener so that each registered storage or record code starts a full reload
 * via msgArrival.
 */
public class SettingDeviceStorageNewFrament extends AbsFragment implements MessageListener {

    private String tag = "SettingDeviceStorageNewFrament";
    private CameraDevice device;
    private CameraState deviceConfig;
    /**
     * Starts as device.storageStat from onMessage and is replaced by each background query. Its
     * isFormatting flag decides whether the format button opens a dialog and whether the wait
     * dialog is shown.
     */
    private StorageStat remoteStatis;
    private DebugConfig storageService;
    private CloudAlbumStats recordManager;

    private TextView storageSumText;
    private TextView formatSdcardBtn;
    private TextView warnInfo;

    private CircleChartView usedCircle;
    private LineChartView oldUsedChart;
    private LinearLayout lastUsedLayout;
    private TextView currentUsedText;
    private TextView lastUsedText;
    /**
     * Written on the background thread and read on the UI thread. Only the normal-card branch
     * sorts it by date; updateLastUsedSizes reads it in the order the stat object returned it.
     */
    private List<StorageStat.PieInfo> pieInfos;

    private RelativeLayout newDetailLayout;
    private ArcProgressView healthProgress;
    private TextView updateTipText;
    private TextView spareLifetimeText;
    private TextView lifetimeUsedText;
    private TextView spareBackupText;
    private TextView backupUsedText;
    private ImageView typeIcon;

    /**
     * Score from 0 to 100 produced by calcGoodScore or calcBadScore; the HEALTH_PROGRESS handler
     * also uses it as its end value.
     */
    private int healthScore;
    private boolean hasError;
    private boolean hasLifeWarning;
    /**
     * Limits the query-failure toast to the first load, so later reloads triggered by messages
     * fail silently.
     */
    private boolean firstLoad = true;

    /**
     * Timer threads post here instead of touching views; onDestroy releases it.
     */
    private WeakHandler<SettingDeviceStorageNewFrament> messageHandler;
    private final int HEALTH_PROGRESS = 1;
    private final int FORMAT_PROGRESS = 2;
    private VTimer progressTimer;
    private VTimer formatTimer;
    private WaitDialog waitDialog;
    private ConfirmDialog formatDialog;
    private View waitProgress;
    /**
     * Compared with healthScore in the HEALTH_PROGRESS case and reset to 0 once they match.
     */
    private int progressValue = 0;
    /**
     * Increased by the format timer on its own thread, shown by the FORMAT_PROGRESS case and reset
     * by dismissFormatWait.
     */
    private int formatTicks = 0;

    public SettingDeviceStorageNewFrament() {
        super();
        // Created in the constructor so it exists before any timer can post to it. HEALTH_PROGRESS
        // pushes progressValue into the arc and stops progressTimer once it reaches healthScore.
        // FORMAT_PROGRESS copies the current tick count into the wait dialog.
        messageHandler = new WeakHandler<SettingDeviceStorageNewFrament>(this) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HEALTH_PROGRESS:
                        healthProgress.setProgress(progressValue);
                        if(progressValue == healthScore){
                            progressValue = 0;
                            stopProgressTimer();
                        }
                        break;
                    case FORMAT_PROGRESS:
                        waitDialog.updateProgress(formatTicks);
                        break;
                }
            }
        };
    }

    /**
     * Turns a yyyy-MM-dd string into epoch milliseconds. When parsing fails, date keeps its new
     * Date() value, so a malformed entry sorts as the current moment.
     */
    private long parseDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    private void registerMessageListeners() {
        // This only subscribes to storage and record messages. The record codes
        // registered here must match the cases handled in updateWarnings, or a status will never
        // raise a warning. onDestroy unregisters both services.
        storageService.register(DebugConfig.MSG_STORAGE_FORMATTED, this);
        storageService.register(DebugConfig.MSG_STORAGE_STAT, this);
        recordManager.register(327937, this);
        recordManager.register(327938, this);
        recordManager.register(327939, this);
        recordManager.register(327941, this);
        recordManager.register(327940, this);
        recordManager.register(327942, this);
        recordManager.register(327943, this);
        recordManager.register(327944, this);
    }

    private void loadStorageStat() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Object... params) {
                // When the device is offline nothing is queried, but onPostExecute still runs and
                // renders whatever remoteStatis and pieInfos already hold.
                if (!device.isConnected) return null;
                remoteStatis = storageService.queryStorageStat(device);
                // For unsupported cards the detail and usage queries run as well, and the pie
                // entries come only from the remote stats. Otherwise they are merged with the
                // local device stat.
                if (!SdcardChecker.isSupported(device)) {
                    storageService.queryStorageDetail(device);
                    storageService.queryStorageUsage(device);
                    remoteStatis.remoteOnly = true;
                    pieInfos = remoteStatis.getRemotePieInfos();
                } else {
                    pieInfos = remoteStatis.getPieInfos(SdkManager.getInstance().localService.getDeviceStat(device));
                }
                VLog.d(tag, "pieInfos:" + pieInfos + "pieInfos.size():" + pieInfos.size());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the fragment is hidden, nothing is updated, and that includes the spinner
                // shown in onPreExecute.
                if (!isVisible()) return;
                waitProgress.setVisibility(View.GONE);
                VLog.d(tag, "remoteStatis.isDataValid():" + remoteStatis.isDataValid());
                if(firstLoad) {
                    firstLoad = false;
                    if (!remoteStatis.isDataValid())
                        ToastUtils.show(R.string.query_fail);
                }
                // The total is written before the branches. updateWarnings may later replace it
                // with the unknown text for two status codes.
                String size = FileUtils.showFileSize(remoteStatis.totalSize);
                storageSumText.setText(size);
                VLog.d(tag, "remoteStatis.isSmartCard:" + remoteStatis.isSmartCard);

                // Smart cards get the health panel and the current/last usage row. Other cards get
                // the line chart of dated entries.
                if (remoteStatis.isSmartCard) {
                    newDetailLayout.setVisibility(View.VISIBLE);
                    oldUsedChart.setVisibility(View.GONE);
                    typeIcon.setImageResource(R.drawable.sdcard_smart_type);
                    // 显示上次和此次使用情况
                    lastUsedLayout.setVisibility(View.VISIBLE);
                    // 更新智能存储卡信息
                    updateStorageInfo();
                } else {
                    newDetailLayout.setVisibility(View.GONE);
                    oldUsedChart.setVisibility(View.VISIBLE);
                    lastUsedLayout.setVisibility(View.GONE);
                    updateUsageChart();
                    typeIcon.setImageResource(R.drawable.sdcard_normal_type);
                    // Sorts ascending by date so the oldest entry comes first. Each comparison
                    // re-parses both date strings, and equal dates return 0.
                    Collections.sort(pieInfos, new Comparator<StorageStat.PieInfo>() {
                        @Override
                        public int compare(StorageStat.PieInfo lhs, StorageStat.PieInfo rhs) {
                            long previousTime = parseDate(lhs.date);
                            long nextTime = parseDate(rhs.date);
                            if (previousTime > nextTime) {
                                return 1;
                            } else if (previousTime < nextTime) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    VLog.d(tag, "after sort pieInfos:" + pieInfos.toString());
                    oldUsedChart.setShowInfos(pieInfos);
                }
                // Runs for both card types, after the views are filled, so that warnings and
                // format state reflect the fresh remoteStatis.
                updateWarnings();
            }
        });
    }


    /**
     * Fills the smart-card numbers and picks the scoring rule. The card counts as good only with
     * at least 24 spare lifetime hours and at least 2 spare backup blocks, the same figures used
     * in the lifetime warnings. The threshold reads spareLifetimeHours, while the text shown is
     * totalLifetime minus usedLifetime.
     */
    private void updateStorageInfo() {
        VLog.d(tag, "remoteStatis:" + remoteStatis.toString());
        spareLifetimeText.setText(String.valueOf(remoteStatis.totalLifetime - remoteStatis.usedLifetime));
        lifetimeUsedText.setText(remoteStatis.usedLifetime + "h");
        spareBackupText.setText(String.valueOf(remoteStatis.spareBackupBlocks));
        backupUsedText.setText(remoteStatis.usedBackupBlocks + getString(R.string.tfcard_storage_smart_backup_block_unit));
        updateLastUsedSizes();
        updateUsageChart();
        if (remoteStatis.spareLifetimeHours >= 24 && remoteStatis.spareBackupBlocks >= 2) {
            VLog.d(tag, "is good sdcard");
            healthProgress.setSdcardBad(false);
            healthScore = calcGoodScore();
        } else {
            VLog.d(tag, "is bad sdcard");
            healthProgress.setSdcardBad(true);
            healthScore = calcBadScore();
        }
        VLog.d(tag, "newSdHealthScore:" + healthScore);
        // Sets the arc straight to the final score.
        healthProgress.setProgress(healthScore);
    }

    /**
     * Index 0 is the current entry only when its isCurrent flag is set. With one entry, it goes to
     * "current" or "last" according to that flag. With two or more entries and index 0 current,
     * index 1 becomes "last". If index 0 is not current, it becomes "last" and "current" shows 0G.
     * Entries past index 1 are never shown.
     */
    private void updateLastUsedSizes() {
        if (pieInfos.size() == 0) {
            currentUsedText.setText("0G");
            lastUsedText.setText("0G");
        } else if (1 == pieInfos.size()) {
            if (pieInfos.get(0).isCurrent) {
                currentUsedText.setText(FileUtils.showFileSize(pieInfos.get(0).size));
                lastUsedText.setText("0G");
            } else {
                currentUsedText.setText("0G");
                lastUsedText.setText(FileUtils.showFileSize(pieInfos.get(0).size));
            }
        } else if (1 < pieInfos.size()) {
            if (pieInfos.get(0).isCurrent) {
                currentUsedText.setText(FileUtils.showFileSize(pieInfos.get(0).size));
                lastUsedText.setText(FileUtils.showFileSize(pieInfos.get(1).size));
            } else {
                currentUsedText.setText("0G");
                lastUsedText.setText(FileUtils.showFileSize(pieInfos.get(0).size));
            }
        }
    }

    private void updateUsageChart() {
        // Leaves the circle unchanged when the data is not valid.
        if (!remoteStatis.isDataValid()) return;
        //照片所占用的比例
        int picProgress = (int) ((double) remoteStatis.getPicSize() / (double) remoteStatis.totalSize * 360);
        VLog.d(tag, "picPro:" + picProgress);
        //视频所占用的比例
        int videoProgress = (int) ((double) remoteStatis.getVideoSize() / (double) remoteStatis.totalSize * 360);
        VLog.d(tag, "videoPro:" + videoProgress);

        usedCircle.setProgress(picProgress, videoProgress);
    }

    /**
     * Cancels, purges and clears the field, so a later null check knows no timer is running.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * Averages the spare-lifetime fraction and the spare-block fraction, scales to 100 and
     * truncates. With 1000 total and 200 used lifetime, plus 8 spare and 2 used blocks: (0.8 +
     * 0.8) / 2 * 100 = 80. A zero total for either measure returns 0 instead of dividing by zero.
     */
    private int calcGoodScore() {
        if (remoteStatis.totalLifetime == 0 || (remoteStatis.spareBackupBlocks + remoteStatis.usedBackupBlocks) == 0) {
            return 0;
        }
        double lifeHealth = (double) (remoteStatis.totalLifetime - remoteStatis.usedLifetime) / remoteStatis.totalLifetime;
        double blockHealth = (double) remoteStatis.spareBackupBlocks / (remoteStatis.spareBackupBlocks + remoteStatis.usedBackupBlocks);
        return (int) ((lifeHealth + blockHealth) / 2 * 100);
    }

    /**
     * Averages the used fractions rather than the spare ones. With 1000 total and 990 used
     * lifetime, plus 1 spare and 9 used blocks: (0.99 + 0.9) / 2 * 100 = 94.5, truncated to 94.
     * The same zero guard applies.
     */
    private int calcBadScore() {
        if (remoteStatis.totalLifetime == 0 || (remoteStatis.spareBackupBlocks + remoteStatis.usedBackupBlocks) == 0) {
            return 0;
        }
        double lifeUsedHealth = (double) remoteStatis.usedLifetime / remoteStatis.totalLifetime;
        double blockUsedHealth = (double) remoteStatis.usedBackupBlocks / (remoteStatis.spareBackupBlocks + remoteStatis.usedBackupBlocks);
        return (int) ((lifeUsedHealth + blockUsedHealth) / 2 * 100);
    }

    /**
     *绑定格式化按钮
     */
    private void bindFormatButton() {
        formatSdcardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In custom builds only the main user may format. Other users get one of two
                // toasts, depending on whether the device has a main user at all.
                if (AppConfig.isCustomVersion()) {
                    if (!device.isMainUser() && !device.hasMainUser()) {
                        ToastUtils.show(R.string.device_setting_no_main_user_tip_text);
                        return;
                    } else if (!device.isMainUser() && device.hasMainUser()) {
                        ToastUtils.show(R.string.device_setting_not_main_user_tip_text);
                        return;
                    }
                }

                // While a format is already running, the click only repeats the in-progress toast.
                if (remoteStatis.isFormatting)
                    ToastUtils.show(R.string.storage_msg_dev_sdcard_format_process);
                else
                    showFormatDialog();
            }
        });
    }

    /**
     * 显示格式化的确认对话框
     */
    private void showFormatDialog() {
        // 对话框已在显示时不再重复弹出
        if (formatDialog != null) {
            // Prevents a second confirm dialog while one is on screen. A dismissed dialog has its
            // field set to null, so the next click builds a fresh one.
            if (formatDialog.isShowing()) return;
        }

        // productType 1 or 3 gets its own hint. For other types, the three model names compared
        // here get a separate confirm text and all remaining models get the general one.
        String hint = getStringById(device.config.productType == 1 || device.config.productType == 3 ? R.string.storage_con_dev_sdcard_format_edog_hint : (!DeviceUtils.getModelName(device).equals("DDPai Mini3") && !DeviceUtils.getModelName(device).equals("DDPai miniONE") && !DeviceUtils.getModelName(device).equals("DDPai mix3"))
                ? R.string.storage_con_dev_sdcard_format_confirm : R.string.storage_con_dev_sdcard_format_confirm_emmc);
        formatDialog = DialogFactory.createConfirmDialog(getActivity(), hint);
        formatDialog.outsideCancelable = true;

        formatDialog.setTitleText("是否格式化");
        formatDialog.setConfirmText("格式化");
        formatDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared on dismissal, so a repeated click after closing does
                // nothing.
                if (formatDialog == null) return;
                formatDialog.dismiss();
                formatDialog = null;
                // If the device has gone offline, the dialog just closes: no request is sent and
                // no toast appears.
                if (device.isConnected) {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Object... params) {
                            return storageService.formatSdcard(device).faultNo;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (!isVisible()) return;
                            int msg = R.string.storage_msg_dev_sdcard_format_fail;
                            // A faultNo of 0 means the device accepted the request. The flag is
                            // set locally at once so the wait dialog appears without waiting for a
                            // reload. Any other value leaves the fail text in place.
                            if (result == 0) {
                                msg = R.string.storage_msg_dev_sdcard_format_process;
                                remoteStatis.isFormatting = true;
                                updateFormatState();
                            }
                            ToastUtils.show(msg);
                        }
                    });
                }
            }
        });
        formatDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formatDialog == null) return;
                formatDialog.dismiss();
                formatDialog = null;
            }
        });
        formatDialog.outsideCancelable = true;
        formatDialog.show();
    }


    /**
     * Rebuilds both warning lines from scratch on every load. The low-space check and each status
     * key can overwrite warnning, so when several apply, the text shown comes from the last one
     * processed. Lifetime warnings go to a separate view, so an error and a lifetime warning can
     * appear together.
     */
    private void updateWarnings() {
        hasError = false;
        hasLifeWarning = false;
        String warnning = "";
        String lifeWarnning = "";
        // 剩余空间不足时，提示用户删除视频或图片
        if (remoteStatis.isDataValid()&&remoteStatis.isSpaceLow() && SdcardChecker.isSupported(device)) {
            hasError = true;
            warnning = getStringById(R.string.storage_con_size_camera_clean_promp);
        }
        // 根据已收到的存储卡状态消息显示提示
        Iterator<Integer> msgs = recordManager.statusMsgs.keySet().iterator();
        // Reads every key currently held in statusMsgs, not only the message that triggered this
        // reload.
        while (msgs.hasNext()) {
            Integer msg = msgs.next();
            switch (msg) {
                case 327937:
                    hasError = true;
                    warnning = getStringById(R.string.storage_con_dev_sdcard_notfound);
                    break;
                case 327938:
                    hasError = true;
                    warnning = getStringById(R.string.storage_con_dev_sdcard_need_format);
                    // Replaces the total size written earlier in onPostExecute, because this runs
                    // after it.
                    storageSumText.setText(getStringById(R.string.comm_unknown));
                    break;
                case 327939:
                    hasError = true;
                    warnning = getStringById(R.string.storage_con_dev_sdcard_full);
                    break;
                case 327940:
                    hasError = true;
                    warnning = getStringById(R.string.storage_con_dev_sdcard_error);
                    storageSumText.setText(getStringById(R.string.comm_unknown));
                    break;
                case 327941:
                    hasError = true;
                    warnning = getStringById(R.string.storage_con_dev_sdcard_insert_error);
                    break;
                case 327942:
                    warnning = getStringById(R.string.storage_con_dev_sdcard_full);
                    hasError = true;
                    break;
                case 327943:
                    // The value 24 matches the spare-lifetime threshold in updateStorageInfo, and
                    // the 2 below matches the backup-block threshold.
                    lifeWarnning = String.format(getStringById(R.string.tfcard_storage_spare_lifetime_not_enought_for_devicelist), 24);
                    hasLifeWarning = true;
                    break;
                case 327944:
                    lifeWarnning = String.format(getStringById(R.string.tfcard_storage_backup_block_not_enought_for_devicelist), 2);
                    hasLifeWarning = true;
                    break;
                default:
                    break;
            }
        }

        if (hasError) {
            warnInfo.setVisibility(View.VISIBLE);
            warnInfo.setText(warnning);
        } else {
            warnInfo.setVisibility(View.GONE);
        }
        if (hasLifeWarning) {
            updateTipText.setVisibility(View.VISIBLE);
            updateTipText.setText(lifeWarnning);
        } else {
            updateTipText.setVisibility(View.GONE);
        }
        // Called last, so the format state also follows every reload.
        updateFormatState();
    }


    private void updateFormatState() {
        // Does nothing only while formatting is on and the wait dialog is still showing, which
        // leaves a running timer untouched. Otherwise it drops any old dialog and resets the
        // ticks. It then either opens a new dialog and restarts the timer, or stops the timer once
        // formatting is off.
        if (!remoteStatis.isFormatting || (waitDialog == null || !waitDialog.isShowing())) {
            dismissFormatWait();
            if (remoteStatis.isFormatting) {
                showFormatWaitDialog();
                startFormatTimer();
            } else {
                stopFormatTimer();
            }
        }
    }


    /**
     * 显示格式化进度
     */
    private void showFormatWaitDialog() {
        // Each call creates a new dialog and replaces the field. It is shown with a timeout value
        // of 60.
        waitDialog = new WaitDialog(activity, "sdcard_storage_format_wait");
        waitDialog.showWithTimeout(60);
    }

    /**
     * 打开格式化定时器
     */
    private void startFormatTimer() {
        // Stopping first keeps at most one format timer. The task fires immediately and then every
        // 400 ms on the timer thread, so it only posts FORMAT_PROGRESS to the handler.
        stopFormatTimer();
        formatTimer = new VTimer("format_storage_timer");
        formatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                formatTicks++;
                Message msg = Message.obtain();
                msg.what = FORMAT_PROGRESS;
                messageHandler.sendMessage(msg);
            }

        }, 0, 400);
    }

    /**
     * 关闭格式化定时器
     */
    private void stopFormatTimer() {
        // Safe to call when no timer exists; the field is cleared so startFormatTimer and
        // onDestroy can call this repeatedly.
        if (null != formatTimer) {
            formatTimer.purge();
            formatTimer.cancel();
            formatTimer = null;
        }
    }

    /**
     * 取消格式化等待框
     */
    private void dismissFormatWait() {
        // Resets the tick count before dismissing. The dialog reference is kept, and
        // updateFormatState then sees it as not showing.
        formatTicks = 0;
        if (null != waitDialog)
            waitDialog.dismiss();
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        // Returns false; onResume below starts its own load when the view and device allow it.
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return this.getStringById(R.string.setting_title_storage);
    }

    @Override
    public void onMessage(Object content) {
        // Must arrive before onCreateView. Without a device, the disconnected layout is used and
        // none of the services are referenced.
        this.device = (CameraDevice) content;
        this.storageService = SdkManager.getInstance().deviceService;
        this.deviceConfig = device.config;
        this.remoteStatis = device.storageStat;
        // Seeds pieInfos from the cached stats so the view has data before the first query
        // finishes.
        this.pieInfos = remoteStatis.getPieInfos(SdkManager.getInstance().localService.getDeviceStat(device));
        this.recordManager = SdkManager.getInstance().recordManager;
    }

    @Override
    public boolean msgArrival(int what, Object sender) {
        // loadStorageStat is posted to the global UI handler, so the AsyncTask is started there whatever
        // thread delivers the message.
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                loadStorageStat();
            }
        });
        // The reload happens for any registered code; which code arrived is not examined.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        // With no device or an offline one, a placeholder is returned without binding views or
        // registering listeners. waitProgress then stays null, and onResume skips loading.
        if (device == null || !device.isConnected) {
            view = inflater.inflate(R.layout.dev_unconnect_layout, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            return view;
        }

        view = inflater.inflate(R.layout.setting_fragment_device_new_storage_layout, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        storageSumText = (TextView) view.findViewById(R.id.storage_sum_size);
        formatSdcardBtn = (TextView) view.findViewById(R.id.format_sdcard_btn);
        warnInfo = (TextView) view.findViewById(R.id.sdcard_warn_info);
        // 老版本存储卡使用信息
        usedCircle = (CircleChartView) view.findViewById(R.id.stroage_size_used_detail);
        lastUsedLayout = (LinearLayout) view.findViewById(R.id.storage_last_cur_used);
        currentUsedText = (TextView) view.findViewById(R.id.storage_current_used_size);
        lastUsedText = (TextView) view.findViewById(R.id.storage_last_used_size);
        oldUsedChart = (LineChartView) view.findViewById(R.id.old_sdcard_size_used_chart);
        if(AppConfig.isCustomVersion()){
            // Custom builds draw the line chart in a different color.
            oldUsedChart.setPaintColor(R.color.blue_007bcd);
        }
        // 统计信息
        newDetailLayout = (RelativeLayout) view.findViewById(R.id.new_sdcard_detail_layout);
        healthProgress = (ArcProgressView) view.findViewById(R.id.sdcard_used_progerss_show);
        updateTipText = (TextView) view.findViewById(R.id.card_need_update_tip);
        spareLifetimeText = (TextView) view.findViewById(R.id.spare_lifetime_data);
        lifetimeUsedText = (TextView) view.findViewById(R.id.lifetime_used_data);
        spareBackupText = (TextView) view.findViewById(R.id.spare_backup_block_data);
        backupUsedText = (TextView) view.findViewById(R.id.backup_block_used_data);
        typeIcon = (ImageView) view.findViewById(R.id.sdcard_type_icon);
        waitProgress = view.findViewById(R.id.wait_progress);
        // 注册存储卡消息监听
        registerMessageListeners();
        // Bound after the views are found, because the click handler reads remoteStatis and
        // device.
        bindFormatButton();
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both services are null-checked because onMessage may never have run. Listeners are
        // removed before the timer and dialog are torn down.
        if (recordManager != null) recordManager.unregister(this);
        if (storageService != null) storageService.unregister(this);
        stopFormatTimer();
        dismissFormatWait();
        // Released last, after the timer that posts to it has been stopped.
        messageHandler.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the device is online and the storage layout was inflated; waitProgress
        // is non-null only in that case.
        if (null != device && device.isConnected && null != waitProgress) loadStorageStat();
    }

}
