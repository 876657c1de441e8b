/*
 * Dagger members injector that sets the fragment's mDeviceConnectionDomain field from a provider.
 * Each injection calls get() again, so whether fragments share one domain object depends on how
 * the provider is scoped.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceVideoPlayerFragment_MembersInjector implements MembersInjector<DeviceVideoPlayerFragment> {
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public DeviceVideoPlayerFragment_MembersInjector(Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<DeviceVideoPlayerFragment> create(Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
      return new DeviceVideoPlayerFragment_MembersInjector(mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(DeviceVideoPlayerFragment instance) {
    // injectMembers rejects a null instance, while the static variant below dereferences the
    // instance directly.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Static form for callers that pass the provider in per call rather than holding an injector
   * instance.
   */
  public static void injectMDeviceConnectionDomain(DeviceVideoPlayerFragment instance, Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
