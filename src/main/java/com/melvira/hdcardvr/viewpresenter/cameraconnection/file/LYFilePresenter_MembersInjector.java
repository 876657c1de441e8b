/*
 * Dagger MembersInjector that fills the @Inject fields of an LYFilePresenter: the RxBus held by
 * BaseMvpPresenter and mDeviceConnectionDomain, each read from its Provider at the moment of
 * injection.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LYFilePresenter_MembersInjector implements MembersInjector<LYFilePresenter> {
  private final Provider<RxBus> mRxBusProvider;
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public LYFilePresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<LYFilePresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new LYFilePresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(LYFilePresenter instance) {
    // A null instance is rejected before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base-class field is injected first, then the presenter's own field.
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Sets only mDeviceConnectionDomain and leaves the RxBus field untouched.
   */
  public static void injectMDeviceConnectionDomain(
      LYFilePresenter instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
