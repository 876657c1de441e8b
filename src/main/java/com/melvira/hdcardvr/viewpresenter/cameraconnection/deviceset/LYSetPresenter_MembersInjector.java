/*
 * Fills the injected fields of a LYSetPresenter. injectMembers sets the base presenter's RxBus
 * through BaseMvpPresenter_MembersInjector, then stores a DeviceConnectionDomain read from its
 * provider. The static injectMDeviceConnectionDomain sets only that one field. Every injection
 * calls get() on the providers again, so whether presenters share one domain depends on the
 * providers passed to create.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class LYSetPresenter_MembersInjector implements MembersInjector<LYSetPresenter> {
  private final Provider<RxBus> mRxBusProvider;
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public LYSetPresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<LYSetPresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new LYSetPresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(LYSetPresenter instance) {
    // This check runs first, so no provider is consulted for a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  public static void injectMDeviceConnectionDomain(
      LYSetPresenter instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
