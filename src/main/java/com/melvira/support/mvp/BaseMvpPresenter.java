package com.melvira.support.mvp;

import com.melvira.support.rxbus.RxBus;

import javax.inject.Inject;

import rx.Subscription;

/**
 * Base class that implements the Presenter interface and provides a base implementation for
 * attachView() and detachView(). It also handles keeping a reference to the mvpView that
 * can be accessed from the children classes by calling getMvpView().
 */

public abstract class BaseMvpPresenter<T extends MvpView> implements MvpPresenter<T> {
    @Inject
    RxBus mRxBus;

    private T mMvpView;
    private Subscription mSubscription;

    @Override
    public void attachView(T mvpView) {
        mMvpView = mvpView;
        // subscribeOnBus() runs after mMvpView is set, so handlers it subscribes can already use
        // getMvpView(). By default it returns null, and unsubscribeOnBus() accepts that.
        mSubscription = subscribeOnBus();
    }

    @Override
    public void detachView() {
        // Unsubscribe before clearing the view, so bus handlers stop before getMvpView() starts
        // returning null.
        unsubscribeOnBus();
        mMvpView = null;
    }

    public boolean attached() {
        return mMvpView != null;
    }

    public T getMvpView() {
        return mMvpView;
    }

    /**
     * Throws before attachView() and after detachView().
     */
    public void checkAttached() {
        if (!attached()) throw new MvpViewNotAttachedException();
    }

    protected RxBus getBus() {
        return mRxBus;
    }

    private void unsubscribeOnBus() {
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }

    /**
     * 覆盖该方法订阅消息。默认不订阅任何消息。
     *
     * @return 消息订阅关系
     */
    protected Subscription subscribeOnBus() {
        return null;
    }

    public static class MvpViewNotAttachedException extends RuntimeException {
        public MvpViewNotAttachedException() {
            super("Please call MvpPresenter.attachView(MvpView) before" +
                    " requesting data to the MvpPresenter");
        }
    }
}
