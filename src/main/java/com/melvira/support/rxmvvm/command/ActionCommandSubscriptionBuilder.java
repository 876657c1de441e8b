/*
 * Wires a stream of requests to a UseCase and starts the subscription. build() checks the two
 * required parts, optionally composes debouncing and a prepare step onto the source, and maps each
 * request through the use case. It then forwards results, completion and errors to an optional
 * Subscriber. The setters only store values and return the builder, so they can be chained in any
 * order before build().
 */
package com.melvira.support.rxmvvm.command;

import com.melvira.support.rxmvvm.UseCase;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Action Command Subscription Builder:
 * 普通Command订阅构造器，将命令通过UseCase, 转为另一个Observable<T>。
 * 每个Command是一个业务逻辑，它仅一次执行即完成整个业务。
 * <p>
 * Type R: Command Observable 数据流类型. source data type
 * Type T: 订阅的内容类型. The content type of the subscriber that complete your busyness
 */

public class ActionCommandSubscriptionBuilder<R, T> extends AbstractCommandSubscriptionBuilder {
    private static final String TAG = "ActionCommandSubscriptionBuilder";

    private Observable<R> mObservable;
    private UseCase<R, T> mUseCase;

    /**
     * Zero by default; build() adds debouncing only when this is above zero, so zero or negative
     * values leave the source unchanged.
     */
    private long mDebounceInMillisecond;
    private Action1<R> mPrepareAction;
    /**
     * Used only as a callback target: the chain calls its onNext, onError and onCompleted, but it
     * is never itself subscribed. Unsubscribing it therefore does not stop the chain; only the
     * Subscription returned by build() does.
     */
    private Subscriber<T> mSubscriber;

    public ActionCommandSubscriptionBuilder() {
        mDebounceInMillisecond = 0;
    }

    public ActionCommandSubscriptionBuilder<R, T> setObservable(Observable<R> observable) {
        mObservable = observable;
        return this;
    }

    public ActionCommandSubscriptionBuilder<R, T> setUseCase(UseCase<R, T> useCase) {
        mUseCase = useCase;
        return this;
    }

    public ActionCommandSubscriptionBuilder<R, T> setDebounceInMillisecond(long debounce) {
        mDebounceInMillisecond = debounce;
        return this;
    }

    public ActionCommandSubscriptionBuilder<R, T> setPrepareAction(Action1<R> prepareAction) {
        mPrepareAction = prepareAction;
        return this;
    }

    public ActionCommandSubscriptionBuilder<R, T> setSubscriber(Subscriber<T> subscriber) {
        mSubscriber = subscriber;
        return this;
    }

    @Override
    public Subscription build() throws Exception {
        if (mObservable == null || mUseCase == null)
            throw new Exception(TAG + ": should at least set 'mObservable' and 'mUseCase'");

        if (mDebounceInMillisecond > 0) {
            mObservable = mObservable.compose(this.applyDebounce(mDebounceInMillisecond));
        }
        if (mPrepareAction != null) {
            // Added after debouncing, so the prepare action sees only requests that pass the
            // debounce, and it runs before the use case is called for them.
            mObservable = mObservable.doOnNext(mPrepareAction);
        }
        // concatMap runs each request's use case Observable to completion before starting the next
        // one, so results arrive in request order even when a use case emits several items.
        return mObservable
                .compose(schedulerOnIO())
                .concatMap(
                        new Func1<R, Observable<T>>() {
                            @Override
                            public Observable<T> call(R request) {
                                return mUseCase.getObservable(request);
                            }
                        })
                .compose(schedulerOnUI())
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        if (mSubscriber != null) mSubscriber.onCompleted();
                    }
                })
                .doOnNext(new Action1<T>() {
                    @Override
                    public void call(T item) {
                        if (mSubscriber != null) mSubscriber.onNext(item);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    // After this forwards an error, retry() resubscribes to the whole upstream
                    // chain with no limit, so the Subscriber may get onError more than once while
                    // the stream stays live. Errors therefore never reach the bare subscribe().
                    @Override
                    public void call(Throwable e) {
                        if (mSubscriber != null) mSubscriber.onError(e);
                    }
                })
                .retry()
                .subscribe();
    }
}
