package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * asyncTask 多版本执行工具
 *
 */
public class VasyncTaskUtil {
    public static Executor executor;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Changes the policy of the shared AsyncTask pool for every user in the process. When
            // it is saturated, the oldest queued task is dropped without an error.
            executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if(executor instanceof  ThreadPoolExecutor) {
                // 线程池饱和时丢弃最旧的任务
                ((ThreadPoolExecutor)executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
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
