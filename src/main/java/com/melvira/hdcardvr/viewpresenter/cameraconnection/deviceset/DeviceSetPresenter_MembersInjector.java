/*
 * Fills the two injected fields of a DeviceSetPresenter from the providers it was created with.
 * The RxBus goes through the base presenter's injector and the DeviceConnectionDomain is set
 * directly.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceSetPresenter_MembersInjector
    implements MembersInjector<DeviceSetPresenter> {
  /**
   * Providers are kept and asked with get() on each injection.
   */
  private final Provider<RxBus> mRxBusProvider;
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public DeviceSetPresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<DeviceSetPresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new DeviceSetPresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(DeviceSetPresenter instance) {
    // A null instance fails fast with a clear message instead of later inside a field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The inherited RxBus field is set before this class's own field.
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Sets only the domain field, for callers that inject it alone.
   */
  public static void injectMDeviceConnectionDomain(
      DeviceSetPresenter instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
