/*
 * Sets the fragment's device-connection domain from a provider. injectMembers rejects a null
 * fragment with a NullPointerException, then calls the provider's get() on each injection, so
 * whether fragments share one domain depends on that provider. The static helper makes the same
 * assignment without the null check.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LYFileFragment_MembersInjector implements MembersInjector<LYFileFragment> {
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public LYFileFragment_MembersInjector(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<LYFileFragment> create(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new LYFileFragment_MembersInjector(mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(LYFileFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  public static void injectMDeviceConnectionDomain(LYFileFragment instance,
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
