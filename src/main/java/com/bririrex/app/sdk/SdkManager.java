/*
 * A process-wide singleton that holds the module's contexts, a main-thread Handler and every
 * manager, all created eagerly when the instance is built. The expected sequence is getInstance,
 * an optional context assignment, init, then initManagers. init resolves the contexts and the
 * frame helper. initManagers loads saved state and passes the shared DownloadManager and fileDao
 * into DeviceService and ResManager. destroy releases the devices, stops message dispatch and lets
 * initManagers run again. Alias fields are copied from the main field once, at construction, so
 * assigning a new object to one name leaves the other names on the old one.
 */
package com.bririrex.app.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.ddsport.service.WatermarkManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.event.center.CloudAlbumStats;
import com.bririrex.app.sdk.bz.localres.FileManager;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.playback.service.PlaybackService;
import com.bririrex.app.sdk.bz.settings.service.AppSettings;
import com.bririrex.app.sdk.bz.device.service.DeviceService;
import com.bririrex.app.sdk.bz.resmgr.theme.ActionBarTheme;
import com.bririrex.app.sdk.bz.statistic.service.StatisticManager;
import com.bririrex.app.sdk.bz.track.manager.TrackManager;
import com.bririrex.app.sdk.bz.update.service.UpdateManager;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.service.DeviceControlService;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.service.AlarmManager;
import com.bririrex.app.sdk.service.CacheManager;
import com.bririrex.app.sdk.service.CloudAlbumService;
import com.bririrex.app.sdk.service.ConfigManager;
import com.bririrex.app.sdk.service.DbManager;
import com.bririrex.app.sdk.service.DeviceStorage;
import com.bririrex.app.sdk.service.FeedbackManager;
import com.bririrex.app.sdk.service.FileSizeService;
import com.bririrex.app.sdk.service.FrameCacheManager;
import com.bririrex.app.sdk.service.GatewayManager;
import com.bririrex.app.sdk.service.HomeService;
import com.bririrex.app.sdk.service.LocalResManager;
import com.bririrex.app.sdk.service.LocalService;
import com.bririrex.app.sdk.service.LogManager;
import com.bririrex.app.sdk.service.QualityRecorder;
import com.bririrex.app.sdk.service.RecordManager;
import com.bririrex.app.sdk.service.RemoteManager;
import com.bririrex.app.sdk.service.ResManager;
import com.bririrex.app.sdk.service.StorageManager;
import com.bririrex.app.sdk.service.SyncService;
import com.bririrex.app.sdk.service.ThumbManager;
import com.bririrex.app.sdk.service.TrackSplit;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

/**
 * The module's root: its context, the UI handler and its managers. Callers reach one manager
 * under several field names (devMgr, deviceManager, deviceMgr, deviceService, cameraManager all
 * hold the one DeviceService); each group of names is filled with the one instance.
 */
public class SdkManager {
    /**
     * Created lazily by getInstance. destroy never clears it, so the same instance and its
     * managers live for the whole process.
     */
    private static SdkManager instance;

    public final String TAG = "SdkManager";
    public Context context;
    public Context appContext;
    public Context displayContext;
    public Activity activity;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread builds the
     * SdkManager; mainHandler is this same object.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public Handler mainHandler = uiHandler;
    public String appVersion = "";
    /**
     * Guards initManagers against reloading; only destroy resets it.
     */
    private boolean managersInited;

    // devices
    public DeviceService deviceService = new DeviceService();
    /**
     * Copied from deviceService when the object is built; reassigning deviceService later does not
     * move these four names.
     */
    public DeviceService deviceManager = deviceService;
    public DeviceService devMgr = deviceService;
    public DeviceService deviceMgr = deviceService;
    public DeviceService cameraManager = deviceService;
    /**
     * Business is an inner class, and its initializer reads deviceService. Field initializers run
     * in textual order, so it has to stay below deviceService or its device field would be null.
     */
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
    public CloudAlbumStats msgMgr = new CloudAlbumStats();
    public CloudAlbumStats msgManager = msgMgr;
    public CloudAlbumStats msgService = msgMgr;
    public CloudAlbumStats messageCenter = msgMgr;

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
    /**
     * A second CloudAlbumStats, separate from msgMgr; eventMgr and recordManager alias this one,
     * not the message manager.
     */
    public final CloudAlbumStats eventCenter = new CloudAlbumStats();
    public final CloudAlbumStats eventMgr = eventCenter;
    public final CloudAlbumStats recordManager = eventCenter;
    public final MessageStore messageStore = new MessageStore();
    public final UpdateManager updateManager = new UpdateManager();
    public final TrackManager trackMgr = TrackManager.getInstance();
    public final WatermarkManager watermarkMgr = new WatermarkManager();
    public final RemoteManager remoteMgr = new RemoteManager();
    public final FrameCacheManager frameCacheMgr = new FrameCacheManager();
    public final AlarmManager alarmMgr = new AlarmManager();
    public final AlarmManager alarmService = alarmMgr;
    public final CloudAlbumService cloudAlbumService = new CloudAlbumService();
    public final ConfigManager configMgr = new ConfigManager();
    public final TrackSplit trackSplit = new TrackSplit();
    public final QualityRecorder qualityRecorder = new QualityRecorder();
    public final HomeService homeService = new HomeService();
    public final FeedbackManager feedbackMgr = new FeedbackManager();
    public final SyncService syncService = new SyncService();
    public final StorageManager storageManager = new StorageManager();
    public final LocalService localService = new LocalService();
    public final LocalResManager localResMgr = new LocalResManager();
    /**
     * Receives netMgr while the object is being built, so netMgr must be declared and assigned
     * above this line.
     */
    public final GatewayManager gatewayManager = new GatewayManager(netMgr);
    public final DeviceStorage deviceStorage = new DeviceStorage();
    public final ConnectionManager phoneMgr = connectionManager;
    public final DeviceService debugConfig = deviceService;
    public final DeviceService deviceListeners = deviceService;
    /**
     * msgMgr is declared as CloudAlbumStats and is stored here as a MessageDispatcher, so
     * CloudAlbumStats is a MessageDispatcher; these four names all reach the msgMgr instance.
     */
    public final MessageDispatcher notifyService = msgMgr;
    public final CloudAlbumStats messageListeners = msgMgr;
    public final MessageDispatcher iovService = msgMgr;
    public final MessageDispatcher gpsService = msgMgr;
    public final MessageDispatcher exterInterfaceMgr = msgMgr;
    /**
     * Read once at construction: this field holds whatever object settings.config referred to at
     * that moment.
     */
    public final AppSettings.Config config = settings.config;
    public final ActionBarTheme themeConfig = resourceManager;
    public DeviceControlService deviceControlService = new DeviceControlService();
    public DeviceControlService vodService = deviceControlService;
    public DeviceControlService vodMgr = deviceControlService;
    public ResManager resMgr = new ResManager();
    public ThumbManager thumbMgr = new ThumbManager();
    /**
     * Taken from deviceService when SdkManager is built, not read again on each use.
     */
    public RecordManager recordMgr = deviceService.recordMgr;
    public LogManager logMgr = new LogManager();
    public FileSizeService fileSize = new FileSizeService();
    public DbManager dbManager = new DbManager();

    /** The user's messages: how many are unread. */
    public static class MessageStore {
        /**
         * Volatile, so a count written on one thread is visible to readers on other threads
         * without locking.
         */
        public volatile int unreadCount;
    }

    /** The business-level view of the managers. */
    public class Business {
        /**
         * Copied from the outer deviceService when Business is built.
         */
        public DeviceService device = deviceService;
        public final CacheManager cacheManager = new CacheManager();
        public final Wifi wifi = new Wifi();
        public final DeviceFeatures deviceFeatures = new DeviceFeatures();
    }

    /** The Wi-Fi side of the business view. */
    public class Wifi {
        public final ApManager apManager = new ApManager();
    }

    public class ApManager {
        public List<ConnectStatus.ApInfo> getApInfos() {
            // Returns the AP list held by the shared ConnectStatus instance.
            return ConnectStatus.instance.getApList();
        }
    }

    /** What models can do. */
    public class DeviceFeatures {
        public final Capability capability = new Capability();
    }

    public class Capability {
        /** Models with a version report their features; an unknown model has none. */
        public boolean isSupported(String model, String name, String version) {
            // Only model and version are tested; name is ignored. For example, ("X", "gps", "1.0")
            // gives true, while ("X", "gps", "") or a null model gives false.
            return model != null && !model.isEmpty() && version != null && !version.isEmpty();
        }
    }

    public static synchronized SdkManager getInstance() {
        // Synchronized, so concurrent first calls still create just one instance.
        if (instance == null) instance = new SdkManager();
        return instance;
    }

    /**
     * Both stay null until init runs, and then hold the same object.
     */
    public VideoFrameUtils videoMgr;
    public VideoFrameUtils videoFrameUtils;

    /** Takes the context set by the caller (or the module's) for the managers. */
    public void init() {
        // A caller may assign context before init; otherwise the module's application context is
        // used.
        if (context == null) context = VApplication.getContext();
        // Falls back to the given context when no application context is available.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        displayContext = context;
        videoMgr = videoFrameUtils = VideoFrameUtils.getInstance(appContext);
        VLog.v(TAG, "init");
    }

    /** Loads what the managers keep between runs: the saved cameras and the signed-in user. */
    public void initManagers() {
        // A no-op after a successful run, until destroy clears the flag.
        if (managersInited) return;
        // init runs on demand, so calling initManagers alone is enough.
        if (appContext == null) init();
        deviceService.load(appContext);
        dbManager.init(appContext);
        mediaManager.init(appContext, downloadManager);
        fileMgr.init(appContext, downloadManager);
        // These lines run after fileMgr.init, so deviceService and resMgr receive whatever fileDao
        // holds once that init has finished; each value goes into two alias fields.
        deviceService.downloadManager = deviceService.downloadMgr = downloadManager;
        deviceService.fileStore = deviceService.downloadStore = fileMgr.fileDao;
        resMgr.fileDao = fileMgr.fileDao;
        settings.load();
        accountService.load(appContext);
        managersInited = true;
    }

    public void afterInit() {
        // Expects getDevices to return a list, even an empty one.
        VLog.v(TAG, "afterInit, devices: " + deviceService.getDevices().size());
    }

    public boolean isDeviceConnected() {
        // False when no device is current, so the connection check runs only on a present device.
        return deviceService.getCurrentDevice() != null && deviceService.getCurrentDevice().isConnected();
    }

    public void destroy() {
        // Only the managers' runtime state is released and the init flag reset; the contexts and
        // manager objects stay, so a later initManagers reuses them.
        deviceService.release();
        msgMgr.stopAll();
        managersInited = false;
    }
}
