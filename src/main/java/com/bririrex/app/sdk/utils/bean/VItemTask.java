/*
 * Runs doBackground() on a thread pool and then doPost() on a Handler's thread, with doPre() first
 * on the caller's thread; each start() cancels the run before it. Cancelling uses a per-instance
 * run flag: start() stamps the new MyRunnable with the current flag and cancel() moves the flag
 * on, so a runnable whose stamp no longer matches returns without doing more. A task made with a
 * group name joins a static set under that name, and destroyTaskGroup() cancels the whole set and
 * drops the group. With no executor or handler given, a pool shared by all VItemTasks and a
 * main-thread Handler are used.
 */
package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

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
public abstract class VItemTask<Params, Result> {
    private static ThreadPoolExecutor commExecutor;
    private static final Handler dftHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each group name to its tasks and is guarded by its own monitor; tasks leave it only
     * when destroyTaskGroup() removes their group.
     */
    private static final HashMap<String, HashSet<VItemTask>> taskGroupMap = new HashMap<String, HashSet<VItemTask>>();

    private HashSet<VItemTask> groupTask;
    private ThreadPoolExecutor executor;
    private Handler handler;
    private String groupName;

    private final AtomicInteger taskFlagUtil = new AtomicInteger(1);
    /**
     * Starts at 1; each cancel() takes the next value, for example 2 and then 3, so a runnable
     * stamped with 2 stops once the flag is 3.
     */
    private int currentTaskRunFlag = taskFlagUtil.getAndIncrement();

    private Params params;
    private Result result;

    private MyRunnable runnable;

    public VItemTask(String groupName) {
        this(null, null, groupName);
    }

    public VItemTask(ThreadPoolExecutor executor, Handler handler, String groupName) {
        this.executor = executor;
        this.handler = handler;
        this.groupName = groupName;
        if (this.executor == null) {
            this.executor = getCommExecutor();
        }
        if (this.handler == null) {
            this.handler = dftHandler;
        }
        // A null group name skips registration, so such a task can only be cancelled through its
        // own cancel().
        createAndBindGroup(groupName, this);
    }

    private static void createAndBindGroup(String name, VItemTask netTask) {
        if (name == null || netTask == null) {
            return;
        }
        synchronized (taskGroupMap) {
            HashSet<VItemTask> groupTask = taskGroupMap.get(name);
            if (groupTask == null) {
                groupTask = new HashSet<VItemTask>();
                taskGroupMap.put(name, groupTask);
            }
            groupTask.add(netTask);
        }
    }

    public static void destroyTaskGroup(String name) {
        synchronized (taskGroupMap) {
            HashSet<VItemTask> groupTask = taskGroupMap.remove(name);
            if (groupTask != null) {
                for (VItemTask task : groupTask) {
                    task.cancel();
                }
            }
        }
    }

    private static ThreadPoolExecutor getCommExecutor() {
        if (commExecutor == null) {

            synchronized (VItemTask.class) {
                if (commExecutor == null) {

                    // On a 4-core device this gives 5 core threads and 9 at most; with the
                    // 128-slot queue, threads beyond 5 start only after 128 tasks are waiting.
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
                    // When threads and queue are full, the oldest queued task is dropped with no
                    // error, so that run never reaches doPost().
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
     *
     * @param params
     */
    protected void doPre(Params params) {
    }

    //get/set方法

    public Params getParams() {
        return params;
    }

    public Result getResult() {
        return result;
    }

    /**
     * 开始任务，之前未完成的任务将被取消
     *
     * @param m
     */
    public void start(Params m) {
        // A runnable already inside doBackground() finishes that call, but its next run() sees the
        // changed flag and posts nothing.
        cancel();

        params = m;
        result = null;

        runnable = new MyRunnable(currentTaskRunFlag, m);
        doPre(params);
        runnable.start();
    }

    /**
     * 取消任务
     */
    public void cancel() {
        currentTaskRunFlag = taskFlagUtil.getAndIncrement();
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
         * Each run() call handles one stage: NEW runs doBackground() on the pool and calls run()
         * again for BG_OK, which posts this object to the handler, where POST_ING calls doPost().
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
                    // An exception here is logged and a null result is posted, so doPost() still
                    // runs for this start.
                    try {
                        result = mResult = doBackground(mParams);
                    } catch (Exception e) {
                        VLog.e("VItemTask", e);
                    }
                    status = STATUS_BG_OK;
                    // Direct call into the BG_OK stage on the same pool thread, which repeats the
                    // cancel check before posting.
                    run();
                    break;

                case STATUS_BG_OK:
                    status = STATUS_POST_ING;
                    handler.post(this);
                    break;

                case STATUS_POST_ING:
                    // mResult is this run's own copy, so a later start() that clears the outer
                    // result does not change what is delivered here.
                    doPost(mResult);
                    status = STATUS_IDLE;
                    break;

            }
        }
    }

}
