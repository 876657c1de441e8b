/*
 * Fills the DeviceConnectionDomain field of FileFragment from a provider. Each injectMembers call
 * asks the provider again, so whether fragments share an instance depends on that provider's
 * scope.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileFragment_MembersInjector implements MembersInjector<FileFragment> {
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public FileFragment_MembersInjector(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<FileFragment> create(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new FileFragment_MembersInjector(mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(FileFragment instance) {
    // A null fragment is rejected here with NullPointerException before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Sets the same field for one fragment, without the null check that injectMembers makes.
   */
  public static void injectMDeviceConnectionDomain(
      FileFragment instance, Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
