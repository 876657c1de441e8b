/*
 * Fills the player activity's connection-domain field from a provider held since construction.
 * Each injection calls get() on that provider once and writes the result straight into the field.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HdIjkPlayerActivity_MembersInjector implements MembersInjector<HdIjkPlayerActivity> {
  private final Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider;

  public HdIjkPlayerActivity_MembersInjector(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    this.mDeviceConnectionDomainProvider = mDeviceConnectionDomainProvider;
  }

  public static MembersInjector<HdIjkPlayerActivity> create(
      Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    return new HdIjkPlayerActivity_MembersInjector(mDeviceConnectionDomainProvider);
  }

  @Override
  public void injectMembers(HdIjkPlayerActivity instance) {
    // A null activity fails fast here, before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }

  /**
   * Static form of the same assignment, for callers that hold a provider but no injector instance.
   * Unlike injectMembers it has no null check, so a null instance fails at the field write.
   */
  public static void injectMDeviceConnectionDomain(
      HdIjkPlayerActivity instance, Provider<DeviceConnectionDomain> mDeviceConnectionDomainProvider) {
    instance.mDeviceConnectionDomain = mDeviceConnectionDomainProvider.get();
  }
}
