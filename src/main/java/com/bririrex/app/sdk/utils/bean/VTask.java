/*
 * Runs doBackground() through VThreadPool and then doPost() on the main thread, with doPre() on
 * the calling thread. One VRunnable is reused: in the NEW stage it runs doBackground() and posts
 * itself to the main-thread Handler for the BG_OK stage. The no-argument and one-argument
 * constructors start at once, so doPre() and the pool submit happen before subclass fields are
 * initialised.
 */
package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * 通用异步任务
 *
 */
public abstract class VTask<Params, Result> {
    private static final int STATUS_NEW = 0;
    private static final int STATUS_BG_ING = 1;
    private static final int STATUS_BG_OK = 2;
    private static final int STATUS_POST_ING = 3;
    private static final int STATUS_IDLE = 4;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private int status = STATUS_IDLE;
    private Params params;
    private Result result;
    private VRunnable runnable = new VRunnable("VTask runnable") {
        @Override
        public void vrun() {
            switch (status) {
                case STATUS_NEW: {
                    status = STATUS_BG_ING;
                    result = doBackground(params);
                    status = STATUS_BG_OK;
                    handler.post(this);
                    break;
                }

                case STATUS_BG_OK: {
                    status = STATUS_POST_ING;
                    doPost(result);
                    status = STATUS_IDLE;
                    break;
                }
            }
        }
    };

    /**
     * 在主线程中执行
     * @param result 来自 doBackground()的返回结果值
     */
    protected abstract void doPost(Result result);

    /**
     * 在线程池中执行
     *
     * @param params 传入doBackground中的处理值
     */
    protected abstract Result doBackground(Params params);

    /**
     * 在当前线程中执行
     */
    protected void doPre() {
    }

    public void start(Params params) {
        // status is set back to IDLE only after doPost() has run, so calling start() again before
        // then throws.
        if (status != STATUS_IDLE) {
            throw new RuntimeException("last task is running, can not restart");
        }

        status = STATUS_NEW;
        this.params = params;
        doPre();
        VThreadPool.start(runnable);
    }

    public VTask() {
        start(null);
    }

    public VTask(Params params) {
        start(params);
    }

    /**
     * With autoStart false, nothing runs until start() is called.
     */
    public VTask(boolean autoStart, Params params) {
        if (autoStart) {
            start(params);
        }
    }

    public Params getParams() {
        return params;
    }

    public Result getResult() {
        return result;
    }

}
