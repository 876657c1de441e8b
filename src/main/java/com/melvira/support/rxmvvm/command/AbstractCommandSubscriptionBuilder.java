package com.melvira.support.rxmvvm.command;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 命令订阅构造器基类：build() 生成订阅，子类用下面的变换做防抖和线程切换。
 */
public abstract class AbstractCommandSubscriptionBuilder {

    public abstract Subscription build() throws Exception;

    /** Lets through only the items that no other follows within {@code millisecond}. */
    protected <T> Observable.Transformer<T, T> applyDebounce(final long millisecond) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.debounce(millisecond, TimeUnit.MILLISECONDS);
            }
        };
    }

    /** Moves the work that follows onto the IO threads. */
    protected <T> Observable.Transformer<T, T> schedulerOnIO() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.observeOn(Schedulers.io());
            }
        };
    }

    /** Moves the work that follows onto the main thread. */
    protected <T> Observable.Transformer<T, T> schedulerOnUI() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
