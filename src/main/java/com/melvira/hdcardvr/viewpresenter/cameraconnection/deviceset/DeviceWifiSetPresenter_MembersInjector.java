/*
 * Fills the injectable fields of a DeviceWifiSetPresenter from two Dagger providers. The
 * constructor or the static create factory stores the providers, and injectMembers then uses them
 * on one presenter. It rejects a null presenter, sets the RxBus field through the base presenter's
 * injector, then sets mDeviceConnectionDomain from its provider. The static
 * injectMDeviceConnectionDomain sets only that one field.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceWifiSetPresenter_MembersInjector
        implements MembersInjector<DeviceWifiSetPresenter> {
    private final Provider<RxBus> mRxBusProvider;

    private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

    public DeviceWifiSetPresenter_MembersInjector(
            Provider<RxBus> mRxBusProvider,
            Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
        this.mRxBusProvider = mRxBusProvider;
        this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
    }

    public static MembersInjector<DeviceWifiSetPresenter> create(
            Provider<RxBus> mRxBusProvider,
            Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
        return new DeviceWifiSetPresenter_MembersInjector(
                mRxBusProvider, mDeviceConnectionDomainProvider);
    }

    @Override
    public void injectMembers(DeviceWifiSetPresenter instance) {
        // A null target fails at once with a NullPointerException, before any provider is asked
        // for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The inherited field is filled through the base class injector first, then this class's
        // own field.
        BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
        instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
    }

    public static void injectMDeviceConnectionDomain(
            DeviceWifiSetPresenter instance,
            Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
        instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
    }
}
