package com.melvira.support.rxmvvm;

import android.util.Log;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * RxJava MVVM数据类。 RxJava MVVP data class.
 * <p>
 * 用法Usage
 * ========================
 * 1. 定义View Model类，继承RxViewModel类。Define your view model class which extends RxViewModel
 * 2. 定义Binding类，并与View Model进行绑定。Define you binding class, take your view model as a member variable
 * 3. 与View Model类的核心，将必要的函作为Binding接口的方法。Things that View Model class must do,
 * define them as methods of binding interface.
 * ========================
 */

public abstract class RxViewModel {
    private static final String TAG = "RxViewModel";
    /**
     * BehaviorSubject replays its latest value, so late subscribers to loading() see the current
     * state at once. The constructor seeds it with false.
     */
    private BehaviorSubject<Boolean> mLoadingSubject;
    /**
     * 加载引用计数，大于0时处于加载状态。
     * Number of outstanding loading claims; loading while above zero.
     */
    private volatile int mLoadingRefCount;
    private boolean mPrepared;

    public RxViewModel() {
        mLoadingRefCount = 0;
        mPrepared = false;
        mLoadingSubject = BehaviorSubject.create();
        mLoadingSubject.onNext(false);
    }

    /**
     * 请在onBind()方法中订阅该方法，显示或隐藏加载视图。
     * Please subscribe this method in onBind(), show or hide loading view.
     *
     * @return 正在加载的Observable，ture表示正在加载.
     */
    public final Observable<Boolean> loading() {
        return mLoadingSubject.asObservable();
    }

    /**
     * 所有声明Loading的线程会进入，这个引用计数防止不正确的更改加载状态
     * All threads claiming to loading will go in, this Ref prevent incorrect changing.
     */
    public synchronized void claimLoading() {
        // Only the 0 to 1 step emits true. For example, two nested claims emit true once.
        if (mLoadingRefCount++ == 0) mLoadingSubject.onNext(true);
        Log.i(TAG, "mLoadingRefCount = " + mLoadingRefCount);
    }

    public synchronized void disclaimLoading() {
        // The zero guard keeps an extra disclaim from driving the count negative. Only the 1 to 0
        // step emits false. For example, claim, claim, disclaim, disclaim emits false once, after
        // the last disclaim.
        if (mLoadingRefCount > 0 && --mLoadingRefCount == 0) mLoadingSubject.onNext(false);
        Log.i(TAG, "mLoadingRefCount = " + mLoadingRefCount);
    }

    /**
     * The flag is set after onPrepare() returns, so if onPrepare() throws, the next prepare() call
     * runs it again.
     */
    public void prepare() {
        if (!mPrepared) {
            onPrepare();
            mPrepared = true;
        }
    }

    public abstract void onPrepare();
}
