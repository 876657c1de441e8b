/*
 * Dagger members injector for AlbumPresenter: it fills the base presenter's RxBus through the base
 * class injector, then sets mDeviceConnectionDomain from its provider.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AlbumPresenter_MembersInjector implements MembersInjector<AlbumPresenter> {
  private final Provider<RxBus> mRxBusProvider;

  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public AlbumPresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  @Override
  public void injectMembers(AlbumPresenter instance) {
    // A null instance fails at once instead of partway through injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base class fields are injected first, then this class's own field.
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Static factory that wraps the two providers in a new injector.
   */
  public static MembersInjector<AlbumPresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new AlbumPresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  public static void injectMDeviceConnectionDomain(
      AlbumPresenter instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    // Sets only the device connection domain, for callers injecting that field on its own.
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
