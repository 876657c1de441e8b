/*
 * Joins a command stream with a subject stream through combineLatest and starts the subscription.
 * build() checks that both streams and the combine function are set, then optionally composes
 * debouncing and a prepare step onto the command stream only. Each combined value, completion and
 * error is forwarded to an optional Subscriber. Unlike the action builder, there is no use case
 * step and no schedulerOnIO composition.
 */
package com.melvira.support.rxmvvm.command;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * CombineLatest Command Subscription Builder:
 * CombineLatest两个Observable，为一个Observable<T>订阅并绑定。
 * <p>
 * (1) Type R1: Command Observable 数据流类型. Command Observable source data type
 * (2) Type R2: Subject Observable 数据流类型. Subject Observable source data type
 * (3) Type T: 订阅的内容类型. The content type of the subscriber that complete your busyness
 */
public class CombineLatestCommandSubscriptionBuilder<R1, R2, T> extends AbstractCommandSubscriptionBuilder {
    private static final String TAG = "CombineLatestCommandSubscriptionBuilder";

    private Observable<R1> mCommandObservable;
    private Observable<R2> mSubjectObservable;
    /**
     * Called with the latest value of each stream; its result is what the Subscriber receives as
     * onNext.
     */
    private Func2<R1, R2, T> mCombineFunc;

    /**
     * Zero by default; only a value above zero adds debouncing, and only on the command stream.
     */
    private long mDebounceInMillisecond;
    private Action1<R1> mPrepareAction;
    /**
     * Never subscribed directly; the chain only calls its methods, and the chain keeps running
     * when this is null.
     */
    private Subscriber<T> mSubscriber;

    public CombineLatestCommandSubscriptionBuilder() {
        mDebounceInMillisecond = 0;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setCommandObservable(Observable<R1> observable) {
        mCommandObservable = observable;
        return this;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setSubjectObservable(Observable<R2> observable) {
        mSubjectObservable = observable;
        return this;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setCombineFunc(Func2<R1, R2, T> func) {
        mCombineFunc = func;
        return this;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setDebounceInMillisecond(long debounce) {
        mDebounceInMillisecond = debounce;
        return this;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setPrepareAction(Action1<R1> prepareAction) {
        mPrepareAction = prepareAction;
        return this;
    }

    public CombineLatestCommandSubscriptionBuilder<R1, R2, T> setSubscriber(Subscriber<T> subscriber) {
        mSubscriber = subscriber;
        return this;
    }

    @Override
    public Subscription build() throws Exception {
        if (mCommandObservable == null || mSubjectObservable == null || mCombineFunc == null)
            throw new Exception(TAG + ": should at least set " +
                    "'mCommandObservable', 'mSubjectObservable' and 'mCombineFunc'");

        if (mDebounceInMillisecond > 0) {
            mCommandObservable = mCommandObservable.compose(this.applyDebounce(mDebounceInMillisecond));
        }
        // Placed after debouncing and on the command side only, so subject emissions never trigger
        // the prepare action.
        if (mPrepareAction != null) {
            mCommandObservable = mCommandObservable.doOnNext(mPrepareAction);
        }
        // combineLatest emits nothing until both streams have emitted at least once. After that,
        // each emission from either stream yields a new combined value. For example, command c1
        // then subject s1 gives f(c1, s1), and a later s2 gives f(c1, s2).
        return Observable.combineLatest(
                mCommandObservable, mSubjectObservable, mCombineFunc)
                .compose(schedulerOnUI())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        if (mSubscriber != null) mSubscriber.onCompleted();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    // After this forwards an error, retry() resubscribes to both sources with no
                    // limit, so the Subscriber may see onError repeatedly and the bare subscribe()
                    // never receives it.
                    @Override
                    public void call(Throwable e) {
                        if (mSubscriber != null) mSubscriber.onError(e);
                    }
                })
                .doOnNext(new Action1<T>() {
                    @Override
                    public void call(T item) {
                        if (mSubscriber != null) mSubscriber.onNext(item);
                    }
                })
                .retry()
                .subscribe();
    }
}
