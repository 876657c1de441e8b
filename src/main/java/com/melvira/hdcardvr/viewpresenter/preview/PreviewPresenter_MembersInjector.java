/*
 * Fills the injectable fields of a PreviewPresenter from two providers: the RxBus goes through the
 * base presenter's injector, and the DeviceConnectionDomain is assigned directly to the
 * presenter's field.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreviewPresenter_MembersInjector
    implements MembersInjector<PreviewPresenter> {
  private final Provider<RxBus> mRxBusProvider;

  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public PreviewPresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<PreviewPresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new PreviewPresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  /**
   * Rejects a null target before touching any field; each call asks the providers again, so which
   * instance arrives depends on each provider's scoping.
   */
  @Override
  public void injectMembers(PreviewPresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Static variant that sets only the domain field, for use when the other members are injected
   * separately.
   */
  public static void injectMDeviceConnectionDomain(
      PreviewPresenter instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
