package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * asyncTask 多版本执行工具
 *
 */
public class VasyncTaskUtil {
    public static Executor executor;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Uses a separate pool modelled on the shared AsyncTask pool, so the policy applies only
            // to tasks started here. When it is saturated, the oldest queued task is dropped without an error.
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            if(executor instanceof  ThreadPoolExecutor) {
                ThreadPoolExecutor shared = (ThreadPoolExecutor) executor;
                int capacity = shared.getQueue().size() + shared.getQueue().remainingCapacity();
                if (capacity > 0) {
                    // 线程池饱和时丢弃最旧的任务
                    executor = new ThreadPoolExecutor(shared.getCorePoolSize(), shared.getMaximumPoolSize(),
                            shared.getKeepAliveTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(capacity), new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
        }
    }

    /**
     * 兼容性执行AsyncTask
     * */
    public static void asyncTaskExec(AsyncTask asyncTask){
        // executeOnExecutor() exists only from Honeycomb on. Below that, executor stays null and
        // execute() is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute();
        }else{
            asyncTask.executeOnExecutor(executor);
        }
    }
    public static void asyncTaskExecParam(AsyncTask asyncTask, Object... params){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute(params);
        }else{
            asyncTask.executeOnExecutor(executor,params);
        }
    }

}
