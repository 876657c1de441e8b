/*
 * Dagger module whose providers feed one another: the Application given to the constructor is
 * handed out unchanged, and Dagger passes that same object into provideDeviceConnectionDomain.
 */
package com.melvira.hdcardvr.di;

import android.app.Application;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.rxbus.RxBus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * The application-wide bindings: the Application itself, the one DeviceConnectionDomain and the
 * one RxBus that every presenter shares.
 */
@Module
public class MstarCameraModule {
    private final Application mApplication;

    public MstarCameraModule(Application application) {
        mApplication = application;
    }

    @Provides
    @Singleton
    Application provideApplication() {
        return mApplication;
    }

    /**
     * The application argument comes from provideApplication, so the domain is built on the
     * Application the module was constructed with.
     */
    @Provides
    @Singleton
    DeviceConnectionDomain provideDeviceConnectionDomain(Application application) {
        return new DeviceConnectionDomain(application);
    }

    @Provides
    @Singleton
    RxBus provideRxBus() {
        return new RxBus();
    }
}
