/*
 * Dagger members injector that sets the mApplication field of a DeviceConnectionDomain from a
 * provider. injectMembers rejects a null instance with a NullPointerException, while the static
 * injectMApplication does no null check and also asks the provider on each call.
 */
package com.melvira.hdcardvr.domain;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceConnectionDomain_MembersInjector implements MembersInjector<DeviceConnectionDomain> {
  private final Provider<Application> mApplicationProvider;

  public DeviceConnectionDomain_MembersInjector(Provider<Application> mApplicationProvider) {  
    this.mApplicationProvider = mApplicationProvider;
  }

  public static MembersInjector<DeviceConnectionDomain> create(Provider<Application> mApplicationProvider) {  
      return new DeviceConnectionDomain_MembersInjector(mApplicationProvider);
  }

  @Override
  public void injectMembers(DeviceConnectionDomain instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Overwrites whatever the constructor already stored in mApplication with the provider's
    // value.
    instance.mApplication = mApplicationProvider.get();
  }

  public static void injectMApplication(DeviceConnectionDomain instance, Provider<Application> mApplicationProvider) {
    instance.mApplication = mApplicationProvider.get();
  }
}
