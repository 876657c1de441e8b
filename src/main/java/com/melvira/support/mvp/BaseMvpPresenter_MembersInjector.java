/*
 * Fills the @Inject field mRxBus of a BaseMvpPresenter with a value taken from the supplied
 * Provider. This happens either through an instance made by create() and its injectMembers, or
 * through the static injectMRxBus.
 */
package com.melvira.support.mvp;

import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseMvpPresenter_MembersInjector<T extends MvpView>
        implements MembersInjector<BaseMvpPresenter<T>> {
    private final Provider<RxBus> mRxBusProvider;

    public BaseMvpPresenter_MembersInjector(Provider<RxBus> mRxBusProvider) {
        this.mRxBusProvider = mRxBusProvider;
    }

    public static <T extends MvpView> MembersInjector<BaseMvpPresenter<T>> create(Provider<RxBus> mRxBusProvider) {
        return new BaseMvpPresenter_MembersInjector<T>(mRxBusProvider);
    }

    @Override
    public void injectMembers(BaseMvpPresenter<T> instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() is called again on every injection, so whether presenters share one bus depends on
        // what the provider returns.
        instance.mRxBus = mRxBusProvider.get();
    }

    /**
     * Unlike injectMembers, this static form performs no null check on instance.
     */
    public static <T extends MvpView> void injectMRxBus(BaseMvpPresenter<T> instance, Provider<RxBus> mRxBusProvider) {
        instance.mRxBus = mRxBusProvider.get();
    }
}
