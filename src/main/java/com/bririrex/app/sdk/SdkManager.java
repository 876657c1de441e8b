package com.bririrex.app.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.localres.FileManager;
import com.bririrex.app.sdk.bz.playback.service.PlaybackService;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;
import com.bririrex.app.sdk.bz.device.service.DeviceService;
import com.bririrex.app.sdk.bz.resmgr.theme.ActionBarTheme;
import com.bririrex.app.sdk.bz.statistic.service.StatisticManager;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.service.DbManager;
import com.bririrex.app.sdk.service.FileSizeService;
import com.bririrex.app.sdk.service.LogManager;
import com.bririrex.app.sdk.service.RecordManager;
import com.bririrex.app.sdk.service.ResManager;
import com.bririrex.app.sdk.service.ThumbManager;
import com.bririrex.app.sdk.utils.VLog;

/**
 * The module's root: its context, the UI handler and its managers. Callers reach one manager
 * under several field names (devMgr, deviceManager, deviceMgr, deviceService, cameraManager all
 * hold the one DeviceService); each group of names is filled with the one instance.
 */
public class SdkManager {
    private static SdkManager instance;

    public final String TAG = "SdkManager";
    public Context context;
    public Context appContext;
    public Context displayContext;
    public Activity activity;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Handler mainHandler = uiHandler;
    public String appVersion = "";
    private boolean managersInited;

    // devices
    public DeviceService deviceService = new DeviceService();
    public DeviceService deviceManager = deviceService;
    public DeviceService devMgr = deviceService;
    public DeviceService deviceMgr = deviceService;
    public DeviceService cameraManager = deviceService;
    public final Business business = new Business();

    // network and users
    public NetManager netMgr = new NetManager();
    public NetManager networkMgr = netMgr;
    public NetManager networkService = netMgr;
    public NetManager netModule = netMgr;
    public NetManager connectService = netMgr;
    public AccountService accountService = new AccountService();
    public AccountService userService = accountService;
    public AccountService userMgr = accountService;
    public AccountService userManager = accountService;

    // messages
    public com.bririrex.app.sdk.bz.event.center.CloudAlbumStats msgMgr = new com.bririrex.app.sdk.bz.event.center.CloudAlbumStats();
    public com.bririrex.app.sdk.bz.event.center.CloudAlbumStats msgManager = msgMgr;
    public com.bririrex.app.sdk.bz.event.center.CloudAlbumStats msgService = msgMgr;
    public com.bririrex.app.sdk.bz.event.center.CloudAlbumStats messageCenter = msgMgr;

    public ActionBarTheme resourceManager = new ActionBarTheme();
    public ActionBarTheme actionBarTheme = resourceManager;
    public StatisticManager statisticMgr = new StatisticManager();
    public StatisticManager statisticManager = statisticMgr;
    public StatisticManager statisticService = statisticMgr;
    public StatisticManager statsService = statisticMgr;

    public final DownloadManager downloadManager = new DownloadManager();
    public MediaManager mediaManager = new MediaManager();
    public MediaManager mediaMgr = mediaManager;
    public MediaManager mediaService = mediaManager;
    public PlaybackService playbackService = new PlaybackService();
    public PlaybackService deviceDownloadMgr = playbackService;
    public PlaybackService playbackFileService = playbackService;
    public PlaybackService playbackManager = playbackService;
    public PlaybackService liveMgr = playbackService;
    public FileManager fileMgr = new FileManager();
    public FileManager localResService = fileMgr;
    public FileManager downloadService = fileMgr;
    public AppSettings settings = new AppSettings();
    public AppSettings settingMgr = settings;
    public ConnectionManager connectionManager = new ConnectionManager();
    public ConnectionManager connectionMgr = connectionManager;
    public final com.bririrex.app.sdk.bz.event.center.CloudAlbumStats eventCenter = new com.bririrex.app.sdk.bz.event.center.CloudAlbumStats();
    public final com.bririrex.app.sdk.bz.event.center.CloudAlbumStats eventMgr = eventCenter;
    public final com.bririrex.app.sdk.bz.event.center.CloudAlbumStats recordManager = eventCenter;
    public final MessageStore messageStore = new MessageStore();
    public final com.bririrex.app.sdk.bz.update.service.UpdateManager updateManager = new com.bririrex.app.sdk.bz.update.service.UpdateManager();
    public final com.bririrex.app.sdk.bz.track.manager.TrackManager trackMgr = com.bririrex.app.sdk.bz.track.manager.TrackManager.getInstance();
    public final com.bririrex.app.sdk.bz.ddsport.service.WatermarkManager watermarkMgr = new com.bririrex.app.sdk.bz.ddsport.service.WatermarkManager();
    public final com.bririrex.app.sdk.service.RemoteManager remoteMgr = new com.bririrex.app.sdk.service.RemoteManager();
    public final com.bririrex.app.sdk.service.FrameCacheManager frameCacheMgr = new com.bririrex.app.sdk.service.FrameCacheManager();
    public final com.bririrex.app.sdk.service.AlarmManager alarmMgr = new com.bririrex.app.sdk.service.AlarmManager();
    public final com.bririrex.app.sdk.service.AlarmManager alarmService = alarmMgr;
    public final com.bririrex.app.sdk.service.CloudAlbumService cloudAlbumService = new com.bririrex.app.sdk.service.CloudAlbumService();
    public final com.bririrex.app.sdk.service.ConfigManager configMgr = new com.bririrex.app.sdk.service.ConfigManager();
    public final com.bririrex.app.sdk.service.TrackSplit trackSplit = new com.bririrex.app.sdk.service.TrackSplit();
    public final com.bririrex.app.sdk.service.QualityRecorder qualityRecorder = new com.bririrex.app.sdk.service.QualityRecorder();
    public final com.bririrex.app.sdk.service.HomeService homeService = new com.bririrex.app.sdk.service.HomeService();
    public final com.bririrex.app.sdk.service.FeedbackManager feedbackMgr = new com.bririrex.app.sdk.service.FeedbackManager();
    public final com.bririrex.app.sdk.service.SyncService syncService = new com.bririrex.app.sdk.service.SyncService();
    public final com.bririrex.app.sdk.service.StorageManager storageManager = new com.bririrex.app.sdk.service.StorageManager();
    public final com.bririrex.app.sdk.service.LocalService localService = new com.bririrex.app.sdk.service.LocalService();
    public final com.bririrex.app.sdk.service.LocalResManager localResMgr = new com.bririrex.app.sdk.service.LocalResManager();
    public final com.bririrex.app.sdk.service.GatewayManager gatewayManager = new com.bririrex.app.sdk.service.GatewayManager(netMgr);
    public final com.bririrex.app.sdk.service.DeviceStorage deviceStorage = new com.bririrex.app.sdk.service.DeviceStorage();
    public final ConnectionManager phoneMgr = connectionManager;
    public final DeviceService debugConfig = deviceService;
    public final DeviceService deviceListeners = deviceService;
    public final MessageDispatcher notifyService = msgMgr;
    public final com.bririrex.app.sdk.bz.event.center.CloudAlbumStats messageListeners = msgMgr;
    public final MessageDispatcher iovService = msgMgr;
    public final MessageDispatcher gpsService = msgMgr;
    public final MessageDispatcher exterInterfaceMgr = msgMgr;
    public final AppSettings.Config config = settings.config;
    public final ActionBarTheme themeConfig = resourceManager;
    public DeviceControlService deviceControlService = new DeviceControlService();
    public DeviceControlService vodService = deviceControlService;
    public DeviceControlService vodMgr = deviceControlService;
    public ResManager resMgr = new ResManager();
    public ThumbManager thumbMgr = new ThumbManager();
    public RecordManager recordMgr = deviceService.recordMgr;
    public LogManager logMgr = new LogManager();
    public FileSizeService fileSize = new FileSizeService();
    public DbManager dbManager = new DbManager();

    /** The user's messages: how many are unread. */
    public static class MessageStore {
        public volatile int unreadCount;
    }

    /** The business-level view of the managers. */
    public class Business {
        public DeviceService device = deviceService;
        public final com.bririrex.app.sdk.service.CacheManager cacheManager = new com.bririrex.app.sdk.service.CacheManager();
        public final Wifi wifi = new Wifi();
        public final DeviceFeatures deviceFeatures = new DeviceFeatures();
    }

    /** The Wi-Fi side of the business view. */
    public class Wifi {
        public final ApManager apManager = new ApManager();
    }

    public class ApManager {
        public java.util.List<com.bririrex.app.sdk.bz.wifi.model.ConnectStatus.ApInfo> getApInfos() {
            return com.bririrex.app.sdk.bz.wifi.model.ConnectStatus.instance.getApList();
        }
    }

    /** What models can do. */
    public class DeviceFeatures {
        public final Capability capability = new Capability();
    }

    public class Capability {
        /** Models with a version report their features; an unknown model has none. */
        public boolean isSupported(String model, String name, String version) {
            return model != null && !model.isEmpty() && version != null && !version.isEmpty();
        }
    }

    public static synchronized SdkManager getInstance() {
        if (instance == null) instance = new SdkManager();
        return instance;
    }

    public com.bririrex.app.sdk.bz.media.VideoFrameUtils videoMgr;
    public com.bririrex.app.sdk.bz.media.VideoFrameUtils videoFrameUtils;

    /** Takes the context set by the caller (or the module's) for the managers. */
    public void init() {
        if (context == null) context = com.bririrex.app.VApplication.getContext();
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        displayContext = context;
        videoMgr = videoFrameUtils = com.bririrex.app.sdk.bz.media.VideoFrameUtils.getInstance(appContext);
        VLog.v(TAG, "init");
    }

    /** Loads what the managers keep between runs: the saved cameras and the signed-in user. */
    public void initManagers() {
        if (managersInited) return;
        if (context == null) init();
        deviceService.load(appContext);
        dbManager.init(appContext);
        mediaManager.init(appContext, downloadManager);
        fileMgr.init(appContext, downloadManager);
        deviceService.downloadManager = deviceService.downloadMgr = downloadManager;
        deviceService.fileStore = deviceService.downloadStore = fileMgr.fileDao;
        resMgr.fileDao = fileMgr.fileDao;
        settings.load();
        accountService.load(appContext);
        managersInited = true;
    }

    public void afterInit() {
        VLog.v(TAG, "afterInit, devices: " + deviceService.getDevices().size());
    }

    public boolean isDeviceConnected() {
        return deviceService.getCurrentDevice() != null && deviceService.getCurrentDevice().isConnected();
    }

    public void destroy() {
        deviceService.release();
        msgMgr.stopAll();
        managersInited = false;
    }
}
