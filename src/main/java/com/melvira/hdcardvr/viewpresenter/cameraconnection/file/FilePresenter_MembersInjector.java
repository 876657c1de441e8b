/*
 * Fills a FilePresenter's injected fields from two providers. injectMembers first hands the RxBus
 * provider to BaseMvpPresenter_MembersInjector for the base class field, then sets
 * mDeviceConnectionDomain. Every injection calls get() on the providers again, and a null instance
 * throws NullPointerException before any field is set.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.support.mvp.BaseMvpPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FilePresenter_MembersInjector implements MembersInjector<FilePresenter> {
  private final Provider<RxBus> mRxBusProvider;

  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public FilePresenter_MembersInjector(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mRxBusProvider = mRxBusProvider;
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  /**
   * Factory that only stores the two providers; no provider is queried until an injection runs.
   */
  public static MembersInjector<FilePresenter> create(
      Provider<RxBus> mRxBusProvider,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new FilePresenter_MembersInjector(mRxBusProvider, mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(FilePresenter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BaseMvpPresenter_MembersInjector.injectMRxBus(instance, mRxBusProvider);
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Sets only the domain field and leaves the base class RxBus field untouched.
   */
  public static void injectMDeviceConnectionDomain(
      FilePresenter instance, Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
