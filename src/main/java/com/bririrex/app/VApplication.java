/*
 * Sets up process-wide state for the app: a lazily created singleton holds the Application, a UI
 * Handler, a crash handler and an optional main-thread stall monitor. initApplication stores the
 * Application and runs initInner once; getContext, the thumbnail callback, the crash callbacks and
 * FluencyChecker all rely on that call having happened first. globalUiHanlder is shared by the
 * thumbnail callback and FluencyChecker, which post work to the thread that created it.
 * FluencyChecker passes one TimerTask back and forth between a timer thread and that UI thread,
 * and measures how long the UI thread takes to run it.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.thumb.ThumbCallBack;
import com.bririrex.app.ui.UiMsgHandler;
import com.bririrex.app.ui.crash.CrashHandler;
import com.bririrex.app.ui.util.ThumbUtils;
import com.bririrex.app.ui.util.ToastUtils;

import java.util.TimerTask;

public class VApplication {
    private static final String TAG = "VApplication";
    private VTimer vTimer;
    private static VApplication mApplication;
    public Activity curActivity;
    public Handler globalUiHanlder = null;
    public UiMsgHandler uiMsgHandler;
    public boolean isInited = false;
    public boolean isNeedInitSplash = true;
    
    /**
     * Double-checked locking creates the single instance on first use; the instance holds no
     * Application until initApplication is called.
     */
    public static VApplication getApplication(){
        if (mApplication == null) {
            synchronized (VApplication.class) {
                if (mApplication == null) {
                    mApplication = new VApplication();
                }
            }
        }
        return mApplication;
    }

    /**
     * Null until initApplication runs, so getContext called earlier throws NullPointerException
     * and getInstance returns null.
     */
    private static Application application;
    public static Context getContext(){
        return application.getApplicationContext();
    }

    public static Application getInstance() {
        return application;
    }

    /**
     * AppConfig gets the Application first; the Handler is then bound to the looper of the calling
     * thread, so this must run on the thread that should receive UI posts, normally the main
     * thread.
     */
    private void initInner(){
    	AppConfig.init(application);
        globalUiHanlder = new Handler();
        // 注册线程异常监控捕捉工具
        initThreadUncaughtException();
        // Installs a VM policy built with no options, which replaces any VM policy set earlier
        // with one that enables no checks.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        VLog.v(TAG, "init application.");

        // The callback itself returns 0 at once; the real handling is posted so that
        // ThumbUtils.onThumbDone runs on the Handler's thread rather than on the thread that
        // produced the thumbnail.
        VideoFrameUtils.getInstance(getContext()).setThumbCallBack(new ThumbCallBack() {
            @Override
            public int thumbCall(CropFileInfo fileInfo, String thumbFilePath) {
                globalUiHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        ThumbUtils.onThumbDone(VApplication.getContext(), fileInfo, thumbFilePath);
                    }
                });
                return 0;
            }
        });
    }

    /**
     * 获取当前进程名
     * 
     * @return 进程名
     */
    public String getCurrentProcessName() {
        // Scans the running processes for one whose pid matches this process and returns null when
        // none matches.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 获取Main进程名
     */
    public String getMainProcessName() {
        return application.getPackageName();
    }
    
    /**
     * isInited makes repeated calls no-ops, but the flag is set only after initInner returns, and
     * onExit clears it again.
     */
    public void initApplication(Application app){
        if(isInited){
            return;
        }
        application = app;
        initInner();
        isInited = true;
    }

    public void initMsgHandler(){
        uiMsgHandler = new UiMsgHandler(getContext());
    }

    public void initThreadUncaughtException(){
        //注册线程异常监控捕捉工具
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = CrashHandler.create(application,
                new CrashHandler.Callback() {
                    @Override
                    public void onExit() {
                        // Clears isInited, tears down the SDK and then ends the process with
                        // status 0.
                        isInited = false;
                        SdkManager.getInstance().destroy();
                        System.exit(0);
                    }

                    @Override
                    public void onCrashReport(String crashReport) {
                        // Writes the report to VLog, flushes the SDK logs and saves logcat to the
                        // log folder; the current recording segment is saved only while a device
                        // is connected.
                        VLog.v(TAG, crashReport);
                        SdkManager.getInstance().logMgr.flushLogs();
                        //保存Logcat日志
                        LogcatUtils.saveLogcat2File(VLog.FolderPath);
                        if(SdkManager.getInstance().isDeviceConnected()){
                        	SdkManager.getInstance().deviceMgr.recordMgr.saveCurrentSegment(true);
                        }
                    }
                });
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }
    
    /**
     * Compares the package name with the current process name; a null process name gives false.
     */
    public boolean isMainProcess(){
        return getMainProcessName().equals(getCurrentProcessName());
    }
    
    /**
     * ui 卡顿监测
     */
    public void startUIAbilityTest(){
    	// Returns early if a monitor already exists, so at most one checker runs; the first run
    	// and each later interval are both 30 ms.
    	if(vTimer != null) {
    		return;
    	}
    	vTimer = new VTimer("VApplication_Fluency_Checker");
        int delay = 30;
        vTimer.schedule(new FluencyChecker("VApplication_Fluency_Checker"), delay, delay);
    }
    
    /**
     * Handshake: on the timer thread it clears isPosted, notes the time and posts itself to
     * globalUiHanlder; when the UI thread runs it, isPosted becomes true. Until then the timer
     * thread polls checkBusy every sleepIntervalMs.
     */
    class FluencyChecker extends TimerTask {
        Thread watchedThread;
        String threadName;
        long lastTickTime = System.currentTimeMillis();
        /**
         * Starts true, so the first timer run skips waiting and posts at once.
         */
        volatile boolean isPosted = true;
        long busyMs;
        long lastReportTime;
        int minBusyMs = 200;
        int sleepIntervalMs = 30;
        int severeBusyMs = 500;

        FluencyChecker(String threadName) {
            this.threadName = threadName;
            // The thread that calls startUIAbilityTest; its stack trace is what gets logged when
            // it is too busy.
            watchedThread = Thread.currentThread();
        }

        void checkBusy() {
            // Example: posted at t=0 and not yet run at t=240 gives busyMs 240, which is at least
            // 200, so it is logged; at t=520 it is also shown as a toast.
            busyMs = System.currentTimeMillis() - lastTickTime;
            if (busyMs < minBusyMs) {
                return;
            }
            // Limits reports to one per 500 ms during a single stall; lastReportTime is reset to 0
            // on every new post, so each stall's first report is not delayed.
            if (lastReportTime != 0 && System.currentTimeMillis() - lastReportTime < severeBusyMs) {
                return;
            }
            lastReportTime = System.currentTimeMillis();
            if(busyMs < severeBusyMs) {
            	VLog.e(TAG, "Main_Thread too busy(ms): " + busyMs + "\n" + LogcatUtils.getThreadTrace(watchedThread));
            }else{
            	VLog.e(TAG, "Main_Thread too busy(ms): " + busyMs + "\n" + LogcatUtils.getThreadTrace(watchedThread));
            	ToastUtils.showToast("Main_Thread too busy(ms): " + busyMs);
            }
        }

        @Override
        public void run() {
            // Relies on the timer thread carrying threadName; any other thread running this task
            // is treated as the UI thread.
            if (Thread.currentThread().getName().equals(threadName)) {//监听线程
                while (!isPosted) {//主线程尚未执行
                    // While a debugger is attached, the wait is abandoned without posting, so
                    // breakpoints are not reported as stalls.
                    if (Debug.isDebuggerConnected()) {//调试状态
                        return;
                    }
                    checkBusy();
                    TimeUtils.sleep(sleepIntervalMs);
                }
                if (Debug.isDebuggerConnected()) {//调试状态
                    return;
                }
                // Flags and timestamp must be reset before posting, otherwise the UI thread could
                // set isPosted true before it is cleared.
                isPosted = false;
                lastReportTime = 0;
                lastTickTime = System.currentTimeMillis();
                globalUiHanlder.post(this);
            } else {//主线程
                isPosted = true;
            }
        }
    }
}
