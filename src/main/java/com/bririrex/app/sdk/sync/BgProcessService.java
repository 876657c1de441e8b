/*
 * Runs a sticky background service that holds the device connection manager and database helpers,
 * and schedules a repeating alarm that broadcasts to BgCheckDownMgr to check and download camera
 * files. onCreate builds these objects, loads the bound devices, and registers for two
 * connection-manager message codes and three UI broadcast actions. msgArrival starts or cancels
 * the alarm as battery and connection state change. The UI receiver stores the live, connect and
 * download flags in uiState. The static instance set in onCreate is how the alarm receiver reaches
 * the public fields. onDestroy cancels the alarm, releases the manager, and starts the service
 * again when SyncConfig.bgRunning is set.
 */
package com.bririrex.app.sdk.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.album.db.AlbumContract;
import com.bririrex.app.sdk.bz.album.db.EventManager;
import com.bririrex.app.sdk.bz.album.db.ImageContract;
import com.bririrex.app.sdk.bz.config.db.ConfigContract;
import com.bririrex.app.sdk.bz.config.model.DeviceInfo2;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.device.dao.DeviceDao;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.cmd.SessionCallback;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.sync.bs.BgCheckDownMgr;
import com.bririrex.app.sdk.sync.bs.DownloadQueue;
import com.bririrex.app.sdk.sync.callback.SyncSessionCallback;
import com.bririrex.app.sdk.sync.state.UiState;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import java.util.Calendar;
import java.util.List;

/**
 * 后台进程服务
 */
public class BgProcessService extends Service implements MessageListener {
    /**
     * Set in onCreate and never cleared in this class, so getInstance returns null until the
     * service has been created once.
     */
    private static BgProcessService instance;
    private AlarmManager alarmManager;
    /**
     * Non-null exactly while this service has a repeating alarm scheduled; startTask2 and
     * msgArrival test it to avoid scheduling twice, and cancelTask2 sets it back to null.
     */
    private PendingIntent alarmIntent;

    public ConnectionManager deviceManager;
    public ConfigContract configContract;
    public DeviceDao connectionManager;
    public AlbumContract taskManager;
    public ImageContract taskRecordDao;
    public EventManager eventManager;
    public DownloadQueue downloadQueue;
    public UiState uiState;
    //会话命令回调
    private SessionCallback sessionCallback = new SyncSessionCallback();

    public static BgProcessService getInstance() {
        return instance;
    }

    /**
     * Called at boot, from onDestroy and from BgCheckDownMgr when the instance is missing;
     * AppConfig.init runs before SyncConfig.bgRunning is read.
     */
    public static void restartIfNeeded(Context context) {
        //读取app配置
        AppConfig.init(context);

        VLog.i("BgProcessService", "need reboot bg process? " + SyncConfig.bgRunning);
        if (SyncConfig.bgRunning) {
            Intent intent = new Intent(context, BgProcessService.class);
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so BgCheckDownMgr can find the service; the fields it reads are filled
        // below, which is why it also checks deviceManager for null.
        instance = this;

        AppConfig.init(this);
        //后台进程启动
        SyncConfig.setBgRunning(true);
        // Cancels the SyncTask held statically by BgCheckDownMgr before any new alarm can be
        // scheduled.
        BgCheckDownMgr.stopCheck();
        //连接设备状态
        uiState = new UiState();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //后台进程log名字
        VLog.LogName = "/vlog_sync_";
        VLog.processName = "[sync]";
        //下载队列
        downloadQueue = new DownloadQueue(this);
        //设备连接工具类
        deviceManager = new ConnectionManager(this);
        deviceManager.init();
        configContract = new ConfigContract(this);
        connectionManager = new DeviceDao(this);
        taskManager = new AlbumContract(this);
        eventManager = new EventManager(this);
        taskRecordDao = new ImageContract(this);
        //绑定设备检测
        deviceManager.updateMainDevice(getFirstDeviceInfo());
        //查询绑定的设备
        deviceManager.updateDevices(connectionManager.queryAll(), true);
        // msgArrival handles both of these codes, checking battery for the first and connection
        // for the second.
        deviceManager.registerListener(131073, this);
        deviceManager.registerListener(131074, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("vyou_action_name_ui_process_live");
        filter.addAction("vyou_action_name_ui_process_connect_dev");
        filter.addAction("vyou_action_name_ui_process_download");
        // Unregistered in onDestroy; the receiver only updates uiState and may cancel the alarm.
        registerReceiver(uiReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //重启
        VLog.i("BgProcessService", "BgProcess Destroy...");
        // The alarm is cancelled and the manager released before restartIfNeeded may start a new
        // instance.
        cancelTask2();
        deviceManager.release();
        unregisterReceiver(uiReceiver);
        restartIfNeeded(this);
        //清除所有handler
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 命令会话登录
     */
    public int loginDevice(CameraDevice device, int timeout) {
        // The timeout is stored on the device, then a login session is requested; a faultNo of 0
        // marks the device loggedIn, and any nonzero fault is returned unchanged, which
        // BgCheckDownMgr treats as failure.
        device.timeout = timeout;
        //设置连接设备WIFI
        IOVWifiUtils.getThirdPartyWifi(device, false);
        //获取登录会话
        int ret = CommandSender.sendWithCallback(device, CommandType.DEV_LOGIN_SESSION_REQ, null, sessionCallback).faultNo;
        if (ret != 0) {
            VLog.v("BgProcessService", "get session failed.");
        } else {
            //本地标记该已连接
            device.loggedIn = true;
            VLog.v("BgProcessService", "connect to dev success.");
        }
        return ret;
    }

    /**
     * 查询事件和录像
     */
    public void queryEvents(CameraDevice device) {
        // Rear cameras get a query without a callback, while front cameras use sessionCallback.
        if (device.isRearCamera()) {
            //后置
            CommandSender.send(device, CommandType.RES_EVENT_QUERY_REAR, null);
        } else {
            //前置
            CommandSender.sendWithCallback(device, CommandType.RES_EVENT_QUERY, null, sessionCallback);
        }
    }

    /**
     * 上一次绑定的第一个设备
     */
    public DeviceInfo2 getFirstDeviceInfo() {
        // When nothing is bound, a new DeviceInfo2 is returned instead of null, so callers read
        // its fields without a null check.
        List<DeviceInfo2> lastBinds = configContract.queryAll();
        if (!lastBinds.isEmpty())
            return lastBinds.get(0);
        else
            return new DeviceInfo2();
    }

    /**
     * 判断电池电量是否偏低
     */
    public boolean isBatteryLow() {
        return deviceManager.stateMonitor.getBatteryState().isLow();
    }

    /**
     * 判断设备是否连接
     */
    public boolean isDeviceConnected() {
        return deviceManager.stateMonitor.getDeviceState().isConnected();
    }

    //---------------------任务二----------------------------//
    //-----------------------------------------------------//
    //发送消息到SD卡检查下载线程
    private void startTask2() {
        //先初始化绑定的设备信息
        DeviceInfo2 mainDevice = getFirstDeviceInfo();
        // The main device is reloaded from the database on each call, so a change of bound device
        // is seen before the alarm is scheduled.
        deviceManager.updateMainDevice(mainDevice);

        // 主设备存在,并且允许自动下载
        if (mainDevice.isValid && mainDevice.autoDownload) {
            //判断wifi是否已经打开
            if (!deviceManager.wifiHandler.isWifiEnabled())
                return;

            //查询绑定的设备
            List<CameraDevice> dbDev = connectionManager.queryAll();
            // 更新设备列表
            deviceManager.updateDevices(dbDev, true);

            // No alarm is scheduled while there are no bound devices, even if auto-download is on.
            if (deviceManager.boundDevices.isEmpty())
                return;

            //判断该任务是否已经开启
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A second posted run finds alarmIntent already set and returns, so only one
                    // repeating alarm is scheduled.
                    if (alarmIntent != null)
                        return;

                    //开启SD卡下载检查
                    Intent intent = new Intent(BgProcessService.this.getInstance(), BgCheckDownMgr.class);
                    alarmIntent = PendingIntent.getBroadcast(BgProcessService.this.getInstance(), 0, intent, 0);

                    // 3分钟后开始，每7分钟执行一次
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 3 * 60);
                    // RTC_WAKEUP fires by wall-clock time and wakes the device: the first trigger
                    // is now plus 180 s, then every 420000 ms, which is 7 minutes.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 7 * 60 * 1000L, alarmIntent);
                    VLog.i("BgProcessService", "startTask()");
                }
            });
        }
    }

    //取消任务2
    private void cancelTask2() {
        //取消任务
        BgCheckDownMgr.stopCheck();
        // Cancelling uses the same PendingIntent that was scheduled, and clearing it lets
        // startTask2 schedule again later.
        if (alarmIntent != null) {
            // 取消定时器
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        VLog.i("BgProcessService", "cancelTask()");
    }

    //消息到达
    @Override
    public boolean msgArrival(int what, Object object) {
        // For 131073, a low battery cancels the alarm; otherwise the alarm is started if it is not
        // running and the device is connected. For 131074, a lost connection cancels the alarm,
        // and a connection with battery not low starts it. Every path returns false.
        switch (what) {
            case 131073:
                if (isBatteryLow()) {
                    cancelTask2();
                    return false;
                }
                if (alarmIntent == null && isDeviceConnected()) {
                    startTask2();
                }
                break;
            case 131074:
                if (isDeviceConnected()) {
                    if (alarmIntent == null && !isBatteryLow()) {
                        startTask2();
                    }
                } else {
                    cancelTask2();
                }
                break;
        }
        return false;
    }

    /**
     * 界面活动接收者
     */
    private BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("vyou_action_name_ui_process_live".equals(intent.getAction())) {//实时预览
                boolean start = intent.getExtras().getBoolean(SyncConfig.KEY_LIVE);
                uiState.setLive(start);
            } else if ("vyou_action_name_ui_process_connect_dev".equals(intent.getAction())) {//主动连接设备
                boolean connected = intent.getExtras().getBoolean(SyncConfig.KEY_CONNECT_DEV);
                uiState.setConnectDev(connected);
                // When the UI connects to the device itself, the alarm and running task are
                // cancelled, and shouldCheckDownload refuses to start while this flag is set.
                // Clearing the flag does not reschedule anything; that waits for msgArrival to
                // call startTask2.
                if (connected) {
                    //停掉所有下载
                    cancelTask2();
                }
            } else if ("vyou_action_name_ui_process_download".equals(intent.getAction())) {//下载
                boolean start = intent.getExtras().getBoolean(SyncConfig.KEY_DOWNLOAD);
                uiState.setDownload(start);
            }
        }
    };

    /**
     * The default Handler binds to the looper of the thread creating the service; startTask2 posts
     * to it and onDestroy clears its queue.
     */
    Handler handler = new Handler() {
    };
}
