/*
 * Runs the app's launch screen: it shows a waiting dialog, asks for the runtime permissions it
 * needs, initializes the SDK singletons, and then opens the next screen. Start-up is split across
 * three threads. A plain thread waits on the volatile initRunning gate before loading managers and
 * the user. Three InitTask steps are posted to the UI handler. A VRunnable polls their finished
 * flags every 40 ms and then posts navigateAfterInit back to the UI thread. The static sActive
 * flag and the callFinished flag keep start-up and navigation from running twice.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.cam.cre_app.R;
import com.mob.MobSDK;
import com.mob.tools.log.MobUncaughtExceptionHandler;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.devicemanager.ConnectionManager;
import com.bririrex.app.sdk.bz.resmgr.theme.ActionBarTheme;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.service.SDKConstant;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.SyncConfig;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.manager.ActivityTracker;
import com.bririrex.app.ui.service.BgServiceHelper;
import com.bririrex.app.ui.service.DatabaseService;
import com.bririrex.app.ui.util.MemoryHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.StartupHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.push.JacAlarmHolder;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplashActivity extends AbsDftActivity{
    private long startTime;
    /**
     * Set in onCreate and cleared in onDestroy; while it is true, any further SplashActivity
     * instance finishes itself at once.
     */
    private static boolean sActive = false;
    private WaitingDialog waitingDialog;
    private boolean fromPushMsg = false;
    private BroadcastReceiver receiver;
    private boolean openDetail = false;
    public static String[] allowedPackages = {"android.lgq.com.myandroid"};
    private Uri launchUri;
    /**
     * Stays null until createInitTasks runs on the UI thread; the waiting VRunnable reads it from
     * another thread, hence volatile.
     */
    private volatile List<InitTask> initTasks;
    /**
     * Gate for the thread started by startInitThread, which spins until startInitFlow clears this
     * flag; it also stops startAppFlow from running startInitFlow a second time.
     */
    private volatile boolean initRunning = true;
    /**
     * Becomes true once the splash has finished itself or launched the next screen, so a second
     * navigateAfterInit call returns without navigating again.
     */
    private boolean callFinished = false;
    private ActionBarTheme resMgr;
    private AccountService userMgr;
    /**
     * Completion flag for one posted init step; it is written on the UI thread and polled by the
     * waiter thread, so it is volatile.
     */
    static class InitTask {
        volatile boolean finished;
    }

    /**
     * Entry point once permissions are settled. The init thread is started first and blocks until
     * initRunning is cleared below, so initUserAndVersion only runs after startInitFlow has set
     * the UI handler, the thread pool and the API keys.
     */
    private void startAppFlow() {
        SDKConstant.initEvents();
        prepareSplash();
        startInitThread();
        // On a repeat call initRunning is already false, so the new init thread runs straight away
        // but startInitFlow is skipped.
        if (!initRunning) {
            return;
        }
        VLog.v("SplashActivity", "APP 启动耗时---onResume ：" + (System.currentTimeMillis() - startTime));
        startInitFlow();
        initRunning = false;
    }
    
    /**
     * Only basicPermissions can clear this flag; showPermissionDialog's confirm button sets it
     * back to true before asking again.
     */
    private boolean permissionsGranted = true; 
    /**
     * Once one basic permission is seen as denied, later results are ignored until the flag is
     * reset.
     */
    private void markPermissionDenied(String permission, int result) {
        if(!permissionsGranted) {
            return;
        }
        // Location permissions are not in basicPermissions, so denying them never blocks start-up.
        for (String required : basicPermissions) {
            if(required.equals(permission) && result != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;   
                break;
            }
        }
    }
    
    //验证包名
    private boolean isAllowedPackage(String appPackage){
        // Linear match against allowedPackages; an empty array makes every package fail.
        for (String item : allowedPackages) {
            if(item.equals(appPackage)){
                return true;
            }
        }
        return false;
    }
    /**
     * Shown when a basic permission was refused; the user can either ask again or leave the app.
     */
    private void showPermissionDialog(String msg) {
        final ConfirmDialog cdlg = DialogFactory.createConfirmDialog(this, msg);
        // The dialog cannot be dismissed without choosing one of its two buttons.
        cdlg.cancelable = false;
        cdlg.setConfirmText(getString(R.string.request_permissions_result_too));
        cdlg.setCancelText(getString(R.string.out_app_pemissions));
        cdlg.setOnConfirmListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cdlg.dismiss();
                // Reset the flag first, or markPermissionDenied would ignore every result of the
                // new request.
                permissionsGranted = true;
                checkPermissionsThenStart();
            }
        });
        // Choosing to leave just finishes the splash; no start-up work has run at this point.
        cdlg.setOnCancelCallback(new ResultCallback() {
            
            @Override
            public Object onResult(Object from) {
                cdlg.dismiss();
                SplashActivity.this.finish();
                return null;
            }
        });
        cdlg.show();
    }
    
    /**
     * Registered in initUserAndVersion for message 655620 and removed in onDestroy; it calls
     * verifyPhone only when force binding is enabled and the current user has an empty temporary
     * contact.
     */
    private MessageListener forceBindPhoneListener = new MessageListener() {
        
        @Override
        public boolean msgArrival(int msgID, Object obj) {
            // SVR_USER_FORCE_BIND_PHONE
            if (msgID == 655620) {
                VLog.v("SplashActivity", "msgArrival SVR_USER_FORCE_BIND_PHONE");
                if(userMgr != null && !AppConfig.disableForceBindPhone){
                    User user = userMgr.getCurrentUser();
                    if(user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                        VLog.v("SplashActivity", "verifyPhone");
                        verifyPhone();
                    }
                }
            }
            // Returns false in every case, including the handled message.
            return false;
        }
    };
    /**
     * Everything requested on API 23 and later; any subset that is already granted is left out of
     * the request.
     */
    private String[] requiredPermissions = new String[] { 
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_PHONE_STATE,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * The subset that must be granted before start-up continues.
     */
    private String[] basicPermissions = new String[] { 
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE };
    private void prepareSplash() {
    }

    /**
     * Runs initUserAndVersion and then finishInit off the UI thread, after a 40 ms busy-wait on
     * initRunning.
     */
    private void startInitThread() {
        new Thread() {
            @Override
            public void run() {
                while (initRunning) {
                    TimeUtils.sleep(40);
                }
                VLog.v("SplashActivity", "APP 启动耗时---initInner start  ：" + (System.currentTimeMillis() - startTime));
                initUserAndVersion();
                VLog.v("SplashActivity", "APP 启动耗时---initInner end  ：" + (System.currentTimeMillis() - startTime));
                finishInit();
            }
        }.start();
    }

    /**
     * Runs on the UI thread. Each init method below posts its own runnable, so the three steps run
     * after this method returns, in the order base, bundle, third-party SDK.
     */
    private void createInitTasks(){
        List<InitTask> tasks = new ArrayList<InitTask>();
        tasks.add(initBaseData());
        tasks.add(initBundleData());
        tasks.add(initThirdSdkTask());
        initTasks = tasks;
    }
    
    /**
     * Decides whether the launch came from a detail link; its result in openDetail is read later
     * by navigateAfterInit.
     */
    private InitTask initBundleData(){
        final long bundleTime = System.currentTimeMillis();
        VLog.v("SplashActivity","initBundleData start = " + bundleTime);
        final InitTask task = new InitTask();
        SdkManager.getInstance().uiHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // An intent extra equal to 1 requests the detail path; any other value, or no
                    // extra, gives false.
                    openDetail = getIntent().getIntExtra("extra_start_from_flag", 0) == 1;
                    launchUri = getIntent().getData();
                    String webUrl = "";
                    // A data URI overrides the extra. The "id" query parameter decides: id=123
                    // gives resId 123 and openDetail true, while id=abc or no id leaves resId 0
                    // and openDetail false.
                    if(launchUri != null){
                        openDetail = false;
                        String idStr = launchUri.getQueryParameter("id");
                        long resId = 0;
                        // A digit string too long for a long makes parseLong throw; the catch
                        // below swallows it and openDetail stays false from the line above.
                        if(!StringUtils.isEmpty(idStr) && StringUtils.isNumbers(idStr)){
                            resId = Long.parseLong(idStr);
                        }
                        webUrl = "http://app.vendor.example/d/res/" + resId;
                        openDetail = resId > 0;
                        VLog.v("SplashActivity", "detail webLink : " + webUrl);
                    }
                }catch (Exception e){
                }finally {
                    // Set in finally so that this step counts as done even when parsing fails.
                    task.finished = true;
                    VLog.v("SplashActivity","initBundleData cost = " + (System.currentTimeMillis() - bundleTime));
                }
            }
        });
        return task;
    }
    
    /**
     * Copies key and server settings from string resources into ApiKeys. Only the exact string
     * "true" turns an abroad flag on.
     */
    private void initSdkConfig() {
        ApiKeys.setBaiduKeys(getString(R.string.vyou_baidu_map_key),getString(R.string.vyou_baidu_trans_app_id),getString(R.string.vyou_baidu_trans_secret));
        ApiKeys.setAmazonS3Config(getString(R.string.vyou_amazon_s3_cognito_pool_id), getString(R.string.vyou_amazon_s3_upload_pre_path), getString(R.string.vyou_amazon_s3_bucket_names), getString(R.string.vyou_amazon_s3_region));
        ApiKeys.setQqCloudAppId(getString(R.string.vyou_qq_cloud_app_id));
        ApiKeys.setQiniuDownloadPrefixes(getString(R.string.vyou_qiniu_cloud_down_pre_video),getString(R.string.vyou_qiniu_cloud_down_pre_other));
        ApiKeys.setUpdateServerPrefixes(getString(R.string.vyou_server_update_pre_release),getString(R.string.vyou_server_update_pre_beta));
        ApiKeys.setApiServers(getString(R.string.vyou_server_api_pre_release_http),getString(R.string.vyou_server_api_pre_release_https),getString(R.string.vyou_server_api_share_release_https),
                getString(R.string.vyou_server_api_shopping_release_http),"true".equals(getString(R.string.vyou_server_api_pre_release_abroad)),getString(R.string.vyou_server_api_pre_beta_http), getString(R.string.vyou_server_api_pre_beta_https),"true".equals(getString(R.string.vyou_server_api_pre_beta_abroad)));
    }
    
    /**
     * Opens the database, sets up toasts and, in test builds, starts the UI ability test.
     */
    private InitTask initBaseData() {
        final long baseTime = System.currentTimeMillis();
        VLog.v("SplashActivity", "initBase start : " + baseTime);
        final InitTask task = new InitTask();
        SdkManager.getInstance().uiHandler.post(new Runnable() {
            
            @Override
            public void run() {
                DatabaseService.init(SplashActivity.this);
                ToastUtils.init();
                if(AppConfig.uiAbilityTest){
                	VApplication.getApplication().startUIAbilityTest();
                }
                // In debug builds a duplicate message ID returns before the flag below is set, so
                // waitInit keeps polling and the app does not leave the splash.
                if(AppConfig.debug && !checkMsgIdsUnique()){
                    return;
                }
                task.finished = true;
                VLog.v("SplashActivity", "initBase cost : " + (System.currentTimeMillis() - baseTime));
            }
        });
        return task;
    }
    
    /**
     * The third-party SDKs are set up only when DeviceUtils.shouldInitThirdSdk allows it.
     */
    private InitTask initThirdSdkTask() {
        final long sdkTime = System.currentTimeMillis();
        final InitTask task = new InitTask();
        VLog.v("SplashActivity", "initThirdSDK start = " + sdkTime);
        SdkManager.getInstance().uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (DeviceUtils.shouldInitThirdSdk()) {
                    long baiduTime = System.currentTimeMillis();
                    initBaiduSdk();
                    VLog.v("SplashActivity", "initBaiduSDK cost = " + (System.currentTimeMillis() - baiduTime));

                    long shareTime = System.currentTimeMillis();
                    initMobSdk();
                    VLog.v("SplashActivity", "initShareSDK cost = " + (System.currentTimeMillis() - shareTime));
                }
                // Marked finished whether or not the SDKs were set up.
                task.finished = true;
                VLog.v("SplashActivity", "initThirdSDK cost = " + (System.currentTimeMillis() - sdkTime));
            }
        });
        return task;
    }
    
    private void initBaiduSdk() {
    }
    
    /**
     * Reads the MobSDK credentials from the manifest meta-data entries KEY and SKEY, then sets up
     * ShareHelper with the SDK context.
     */
    private void initMobSdk() {
        //普通模式，不打印崩溃日志
        long mobTime = System.currentTimeMillis();
        // Both calls come before MobSDK.init, so the SDK's crash handler and log stay off from the
        // start.
        MobUncaughtExceptionHandler.disable();
        MobUncaughtExceptionHandler.closeLog();
        try {
            // A missing package only logs the error; the ShareHelper setup below still runs.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String appKey = appInfo.metaData.getString("KEY");
            String appSecret = appInfo.metaData.getString("SKEY");
            MobSDK.init(SdkManager.getInstance().context, appKey, appSecret);
        } catch (PackageManager.NameNotFoundException e) {
            VLog.e("SplashActivity", "init sms sdk failed.", e);
        }
        VLog.v("SplashActivity", "MobSDK.init cost = " + (System.currentTimeMillis() - mobTime));
        
        mobTime = System.currentTimeMillis();
        ShareHelper.getInstance().init(SdkManager.getInstance().context);
        VLog.v("SplashActivity", "ShareUtils.init cost = " + (System.currentTimeMillis() - mobTime));

    }
    
    private void initOptionalSdk() {
    }

    /**
     * 检查全局的消息ID是否定义有重复的
     */
    private boolean checkMsgIdsUnique(){
        boolean isUnique = true;
    	try{
    		// getFields returns public fields, including inherited ones, and getInt(null) reads
    		// them as static ints. HashSet.add returns false on a repeat, so each later field that
    		// reuses an ID is reported by name in hex.
    		Field[] fields = GlobalMsgID.class.getFields();
    		HashSet<Integer> ids=new HashSet<Integer>();
            for(Field field:fields){
            	int id = field.getInt(null);
            	if(!ids.add(id)){
            	    isUnique = false;
            	    String tip = "GlobalMsgID."+field.getName()+" = "+Integer.toHexString(field.getInt(null))+" 重复定义，请修改";
            	    ToastUtils.show(tip);
            	    VLog.e("SplashActivity", tip);
            	}
            }
            return isUnique;
    	}catch(Exception e){
    		VLog.e("SplashActivity", e);
    		return isUnique;
    	}
    }

    /**
     * Sizes the shared pool from the CPU count, with a maximum of 45. Core size is three per CPU,
     * clamped to 12 through 20. Queue size is one per three CPUs, rounded and clamped to 1 through
     * 4. For example, 4 CPUs give core 12 and queue 1, 8 CPUs give 24 clamped to 20 and queue 3,
     * and 16 CPUs give 20 and 5 clamped to 4.
     */
    private void initThreadPool(){
        final int processorCount = ConnectionManager.getCpuCount();
        int corePoolSize = processorCount * 3;
        int waitQueueSize = Math.round(processorCount/3f);
        if(corePoolSize < 12) {
            corePoolSize = 12;
        }else if(corePoolSize > 20){
            corePoolSize = 20;
        }
        if(waitQueueSize < 1){
            waitQueueSize = 1;
        }else if(waitQueueSize > 4){
            waitQueueSize = 4;
        }
        VThreadPool.init(corePoolSize, 45, waitQueueSize);
        // VLog then writes through the same pool.
        VLog.setExecutor(VThreadPool.getInstance().getThreadPool());
        if(AppConfig.debug){
            VLog.e("SplashActivity","cpuNum:"+processorCount+" corePoolSize:"+corePoolSize+" maximumPoolSize:"+45+" waitQueueSize:"+waitQueueSize);
            // Debug-only check that the pool really has the requested sizes.
            if(VThreadPool.getInstance().getThreadPool().getCorePoolSize() != corePoolSize
                || VThreadPool.getInstance().getThreadPool().getMaximumPoolSize() != 45){
                ToastUtils.show("VThreadPool init failed.");
            }
        }
    }

    /**
     * Must run on the UI thread, before initRunning is cleared, because the init thread depends on
     * the handler, pool and keys set here.
     */
    private void startInitFlow(){
        // Set before anything is posted, so every later uiHandler.post uses the application's
        // global handler.
        SdkManager.getInstance().uiHandler = VApplication.getApplication().globalUiHanlder;
        initThreadPool();
        /*
         * sdk初始化的configure获取
         */
        initSdkConfig();

        /**
         * 初始化flow的所有步骤
         */
        SdkManager.getInstance().uiHandler.post(new Runnable() {
            // Posted rather than called, so initTasks first appears on a later pass of the UI
            // loop; waitInit treats null as not yet ready.
            @Override
            public void run() {
                createInitTasks();
            }
        });

        /**
         * 初始化的过程
         */
        new VRunnable("splash_initInner") {

            @Override
            public void vrun() {
                VLog.v("SplashActivity", "APP 启动耗时---waitInitOk start："+(System.currentTimeMillis()-startTime));
                waitInit();
                VLog.v("SplashActivity", "APP 启动耗时---waitInitOk end："+(System.currentTimeMillis()-startTime));
            }
            // Polls every 40 ms and is done only when the list exists and every task is finished;
            // an empty list would count as done at once.
            private void waitInit() {
                boolean waitDone = false;
                while(!waitDone) {
                    // the task list is created later on the UI thread, keep waiting until it exists
                    waitDone = initTasks != null;
                    if(initTasks != null) {
                        for(int idx = 0; idx < initTasks.size(); idx++) {
                            if(!initTasks.get(idx).finished) {
                                waitDone = false;
                                break;
                            }
                        }
                    }
                    // Sleep only between failed checks, so a finished wait adds no delay.
                    if(!waitDone) {
                        TimeUtils.sleep(40);
                    }
                }
            }
            @Override
            protected void onEnd() {
                super.onEnd();
                SdkManager.getInstance().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        afterWaitInit();
                    }
                });
            }
            protected void afterWaitInit() {
                // Navigation is skipped only when the activity is finishing, is no longer active,
                // and has already navigated.
                if(isFinishing()) {
                    if(!sActive && callFinished) {
                        return;
                    }
                }
                navigateAfterInit();
            };
        }.start();
    }

    /**
     * Runs on the UI thread after all three init tasks finish. It picks the next screen from
     * openDetail and fromPushMsg, then may start the background sync service and dismisses the
     * waiting dialog.
     */
    private void navigateAfterInit() {
        VLog.v("SplashActivity", "splash onresume init done...isCallFinish:" + callFinished);
        String lastVersion = (String)PrefsStore.get("app_last_version_tagstring", "v1.0.0.1");
        // Guards against a second navigation once the splash has already finished.
        if (callFinished) {
            return;
        }
        VApplication.getApplication().isNeedInitSplash = false;
        // openDetail was set by initBundleData; when it is true the splash only finishes and opens
        // no other screen.
        if (!openDetail) {
            // A launch from a push message with a stored alarm detail opens that detail instead of
            // the home screen.
            if (fromPushMsg&&JacAlarmHolder.alarmDetail != null) {
                Intent detailIntent = new Intent(this, JACAlarmDetailActivity.class);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.putExtra("jac_alarm_detail", JacAlarmHolder.alarmDetail);
                startActivity(detailIntent);
                finish();
                callFinished = true;
            } else {
                jumpToMainHome();
            }
        } else {
            // Detail launch: the splash simply finishes itself.
            finish();
            callFinished = true;
        }
        // Runs after any of the three branches, including the one that finishes the splash.
        if (SyncConfig.bgSyncEnabled) {
            BgServiceHelper.prepare();
            startService(new Intent(SplashActivity.this, BgProcessService.class));
        }
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }
    
    /**
     * Accepts the configured app package or any entry in allowedPackages; anything else shows a
     * toast and fails.
     */
    private boolean isPackageValid(){
        String appPackage = SdkManager.getInstance().context.getPackageName();
        VLog.v("SplashActivity", "packageName:" + appPackage);
        if(!AppConfig.appPackageName.equals(appPackage) && !isAllowedPackage(appPackage)){
            ToastUtils.show("APP不能使用SDK");
            return false;
        }
        return true;
    }
    /**
     * When the package check fails this returns without finishing, so the splash stays on screen
     * and callFinished stays false.
     */
    private void jumpToMainHome() {
        if(!isPackageValid()){
            return;
        }
        Intent main = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity and clears the activities above it.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra("is_need_query_ad",true);
        // Drops full-screen mode on the splash window before the main screen starts.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        startActivity(main);
        finish();
        callFinished = true;
        VLog.v("SplashActivity", "APP 启动耗时---jumpIntoMainHome ："+(System.currentTimeMillis()-startTime));
    }
    
    /**
     * Synchronized, so the init threads that repeat calls of startAppFlow would start run this one
     * at a time.
     */
    private synchronized void initUserAndVersion() {
        // The resource string is only a fallback; a found package replaces it with the installed
        // versionName.
        String clientVer = getResources().getString(R.string.app_ver);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            clientVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        SdkManager.getInstance().appVersion = clientVer;
        // The managers are created before the config is applied and before accountService is read
        // below.
        SdkManager.getInstance().initManagers();
        SdkManager.getInstance().configMgr.apply(SdkManager.getInstance().configMgr.current());
        
        ActivityTracker.start();
        MemoryHelper.init();
    
        userMgr = SdkManager.getInstance().accountService;
        // userMgr is assigned on this background thread, and onDestroy uses it to unregister the
        // listener.
        if(userMgr != null && !AppConfig.disableForceBindPhone){
            VLog.v("SplashActivity", "Register SVR_USER_FORCE_BIND_PHONE");
            userMgr.registerListener(655620, forceBindPhoneListener);
        }
    }

    /**
     * Runs on the init thread right after initUserAndVersion, in parallel with the posted UI init
     * tasks.
     */
    private void finishInit() {
        VApplication.getApplication().initMsgHandler();
        StartupHelper.init(this);
        SdkManager.getInstance().afterInit();
        if (DeviceUtils.shouldInitThirdSdk()) {
            initOptionalSdk();
        }
    }

    private void verifyPhone() {
    }

    /**
     * Swaps the sides so h is always the longer one, then marks the screen as tall when the ratio
     * is at least the threshold. For example, 1080x2160 gives 2.0 and is marked tall, while
     * 1080x1920 gives about 1.78 and is not.
     */
    private void markTallScreen(){
        DisplayMetrics dm=ScreenUtils.getDisplayMetrics(SdkManager.getInstance().context);
        float w = dm.widthPixels;
        float h = dm.heightPixels;
        if(w > h){
            h = w;
            w = dm.heightPixels;
        }
        if(h/w >= 1.8888888f){
            ConnectionManager.isTallScreen = true;
        }
    }

    @Override
    public int openEnterAnim() {
        return R.anim.window_fade_open_enter;
    }

    @Override
    public int openExitAnim() {
        return R.anim.window_fade_open_exit;
    }

    /**
     * Zero plays no enter animation on close.
     */
    @Override
    public int closeEnterAnim() {
        return 0;
    }

    @Override
    public int closeExitAnim() {
        return R.anim.window_donot_move;
    }

    /**
     * On API 23 and later it requests only the permissions not yet granted, with request code 1,
     * and defers start-up to onRequestPermissionsResult; below API 23, or when nothing is missing,
     * it starts at once.
     */
    public void checkPermissionsThenStart(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            for (String permission : requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission);
                }
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
                return;
            }
        }
        startAppFlow();
    }

    @Override
    public void onBackPressed() {
        //禁止返回键
    }
    
    /**
     * Order matters here: the single-instance check, the waiting dialog, the SDK context and
     * activity, the push flag, the screen metrics and the theme all come before the permission
     * check that may start the init flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance created while one is active finishes before doing anything else.
        if(sActive) {
            finish();
            return;
        }
        if (waitingDialog == null) {
            waitingDialog = WaitingDialog.create(this, getString(R.string.comm_waiting));
        }
        // Dismissing before showing keeps only one visible copy when the dialog object is reused.
        waitingDialog.dismiss();
        waitingDialog.show();
        sActive = true;
        startTime = System.currentTimeMillis();

        // The SDK context must be set before init(), and markTallScreen and initMobSdk read it
        // later.
        SdkManager.getInstance().context = VApplication.getContext();
        SdkManager.getInstance().init();
        SdkManager.getInstance().activity = this;

        fromPushMsg = getIntent().getBooleanExtra("from_push_msg", false);

        // Runs before start-up so ConnectionManager.isTallScreen is ready for later screens.
        markTallScreen();
        resMgr = SdkManager.getInstance().resourceManager;
        resMgr.load();

        checkPermissionsThenStart();
        VLog.v("SplashActivity", "APP 启动耗时---onCreate ："+(System.currentTimeMillis()-startTime));
    }

    /**
     * Unregisters what this activity registered, then clears sActive so a later launch is not
     * finished at once.
     */
    @Override
    protected void onDestroy() {
        VLog.v("SplashActivity", "onDestroy");
        if(receiver != null){
            unregisterReceiver(receiver);
        }
        // userMgr is set only after the init thread runs, so it can still be null here.
        if(userMgr != null){
            userMgr.unregisterListener(forceBindPhoneListener);
        }
        super.onDestroy();
        sActive = false;
    }

    /**
     * A response with another request code or no permissions also falls through to the dialog.
     * Start-up continues only when every basic permission in this response was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1 && permissions.length > 0) {
            for (int idx = 0; idx < permissions.length; idx++) {
                // Assumes grantResults is as long as permissions, as the framework supplies.
                markPermissionDenied(permissions[idx], grantResults[idx]);
            }
            // If denials were recorded, the dialog below lets the user retry, which resets the
            // flag and calls checkPermissionsThenStart again.
            if (permissionsGranted) {
                startAppFlow();
                return;
            }
        }
        showPermissionDialog(getString(R.string.request_permissions_result_tip));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
