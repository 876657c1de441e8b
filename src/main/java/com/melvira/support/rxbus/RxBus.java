/*
 * A serialized PublishSubject, so post may be called from several threads. A subscriber sees only
 * messages posted after it subscribes, filtered by ofType, which also lets subclasses of the
 * requested type through.
 */
package com.melvira.support.rxbus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/*
 * 应用内消息总线：post 的 RxBusMessage 发给所有订阅了该类型的订阅者。
 * */
public class RxBus {
    private final Subject<RxBusMessage, RxBusMessage> mBus =
            new SerializedSubject<>(PublishSubject.<RxBusMessage>create());

    public void post(RxBusMessage message) {
        mBus.onNext(message);
    }

    public <T extends RxBusMessage> Observable<T> toObservable(Class<T> type) {
        return mBus.ofType(type);
    }

    public boolean hasObservers() {
        return mBus.hasObservers();
    }
}
