/*
 * Runs doBackground() on a thread pool and then doPost() on a Handler's thread, after doPre() on
 * the caller's thread; start() first cancels any earlier run. A per-instance flag does the
 * cancelling: each MyRunnable keeps the flag value from its start(), cancel() advances the flag,
 * and a runnable holding an old value returns on its next run() call. Tasks made with a group name
 * are kept in a static set per name, and destroyTaskGroup() cancels that set and removes it. If no
 * executor or handler is given, this class's own shared pool and a main-thread Handler are used.
 */
package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.bz.devicemanager.ConnectResultListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 可取消、可按组销毁的异步任务：doBackground()在线程池中执行，doPost()在handler所在线程中执行
 *
 */
public abstract class VNetTask<Params, Result> extends ConnectResultListener {
    private static ThreadPoolExecutor commExecutor;
    private static final Handler dftHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the map; a group's tasks are removed only by destroyTaskGroup().
     */
    private static final HashMap<String, HashSet<VNetTask>> taskGroupMap = new HashMap<String, HashSet<VNetTask>>();

    private HashSet<VNetTask> groupTask;
    private ThreadPoolExecutor executor;
    private Handler handler;
    private String groupName;

    private final AtomicInteger taskFlagUtil = new AtomicInteger(1);
    /**
     * The flag starts at 1 and cancel() takes 2, 3 and so on; a runnable made while it was 2 stops
     * once it reaches 3.
     */
    private int currentTaskRunFlag = taskFlagUtil.getAndIncrement();

    private Params params;
    private Result result;

    private MyRunnable runnable;

    public VNetTask(String groupName) {
        this(null, null, groupName);
    }

    public VNetTask(ThreadPoolExecutor executor, Handler handler, String groupName) {
        this.executor = executor;
        this.handler = handler;
        this.groupName = groupName;
        if (this.executor == null) {
            this.executor = getCommExecutor();
        }
        if (this.handler == null) {
            this.handler = dftHandler;
        }
        // Skipped when the group name is null, leaving cancel() as the only way to stop this task.
        createAndBindGroup(groupName, this);
    }

    private static void createAndBindGroup(String name, VNetTask netTask) {
        if (name == null || netTask == null) {
            return;
        }
        synchronized (taskGroupMap) {
            HashSet<VNetTask> groupTask = taskGroupMap.get(name);
            if (groupTask == null) {
                groupTask = new HashSet<VNetTask>();
                taskGroupMap.put(name, groupTask);
            }
            groupTask.add(netTask);
        }
    }

    public static void destroyTaskGroup(String name) {
        synchronized (taskGroupMap) {
            HashSet<VNetTask> groupTask = taskGroupMap.remove(name);
            if (groupTask != null) {
                for (VNetTask task : groupTask) {
                    task.cancel();
                }
            }
        }
    }

    private static ThreadPoolExecutor getCommExecutor() {
        if (commExecutor == null) {

            synchronized (VNetTask.class) {
                if (commExecutor == null) {

                    // For 8 cores: 9 core threads and 17 at most; extra threads are only made once
                    // the 128-slot queue is full.
                    final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
                    final int CORE_POOL_SIZE = CPU_COUNT + 1;
                    final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
                    final int KEEP_ALIVE = 1;

                    BlockingQueue<Runnable> mPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
                            128);
                    ThreadFactory mThreadFactory = new ThreadFactory() {
                        private final AtomicInteger mCount = new AtomicInteger(1);

                        public Thread newThread(Runnable r) {
                            return new Thread(r, "VItemTask #" + mCount.getAndIncrement());
                        }
                    };
                    commExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                            mPoolWorkQueue, mThreadFactory);
                    // A full pool silently drops its oldest queued task, and that run never calls
                    // doPost().
                    commExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
        }
        return commExecutor;
    }

    public static final String obtainGroupName() {
        return StringUtils.getRandomString(7);
    }

    //抽象接口

    /**
     * 在handler所在线程中执行
     */
    protected abstract void doPost(Result result);

    /**
     * 在线程池中执行
     */
    protected abstract Result doBackground(Params params);

    //非抽象接口

    /**
     * 在调用start()的线程中执行
     */
    protected void doPre() {
    }

    /**
     * Empty here.
     */
    public void startInternet() {
    }

    public void startDevice() {
    }

    public void start(Params m) {
        // Moves the flag on first, so a runnable from an earlier start() cannot post its result
        // after this one begins.
        cancel();

        params = m;
        result = null;

        runnable = new MyRunnable(currentTaskRunFlag, m);
        doPre();
        runnable.start();
    }

    /**
     * 取消任务
     */
    public void cancel() {
        currentTaskRunFlag = taskFlagUtil.getAndIncrement();
    }

    //get/set方法

    public Params getParams() {
        return params;
    }

    public Result getResult() {
        return result;
    }

    //子类辅助接口和类

    /**
     * 按状态依次执行 doBackground() 与 doPost()，任务被取消后不再执行
     */
    private class MyRunnable implements Runnable {
        private static final int STATUS_NEW = 0;
        private static final int STATUS_BG_ING = 1;
        private static final int STATUS_BG_OK = 2;
        private static final int STATUS_POST_ING = 3;
        private static final int STATUS_IDLE = 4;
        /**
         * Stages run in order NEW, BG_ING, BG_OK, POST_ING, IDLE; NEW and BG_OK run on the pool
         * thread and POST_ING on the handler's thread.
         */
        private int status = STATUS_IDLE;
        int taskRunFlag;
        Params mParams;
        Result mResult;

        private MyRunnable(int taskRunFlag, Params params) {
            this.taskRunFlag = taskRunFlag;
            this.mParams = params;
        }

        private void start() {
            status = STATUS_NEW;
            executor.submit(runnable);
        }

        @Override
        public void run() {

            // 任务被取消作废了
            if (taskRunFlag != currentTaskRunFlag) {
                return;
            }

            switch (status) {
                case STATUS_NEW:
                    status = STATUS_BG_ING;
                    // If doBackground() throws, the exception is logged and doPost() still runs
                    // for this start, with a null result.
                    try {
                        result = mResult = doBackground(mParams);
                    } catch (Exception e) {
                        VLog.e("VNetTask", e);
                    }
                    status = STATUS_BG_OK;
                    // Re-enters run() on the pool thread for the BG_OK stage, which checks the
                    // flag again and then posts this object to the handler.
                    run();
                    break;

                case STATUS_BG_OK:
                    status = STATUS_POST_ING;
                    handler.post(this);
                    break;

                case STATUS_POST_ING:
                    // Uses mResult from this runnable, not the outer result, so a later start()
                    // that resets result leaves this delivery unchanged.
                    doPost(mResult);
                    status = STATUS_IDLE;
                    break;

            }
        }
    }

}
