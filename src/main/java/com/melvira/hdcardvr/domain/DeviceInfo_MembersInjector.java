/*
 * Dagger members injector that sets the mApplication field of a DeviceInfo from a provider.
 * injectMembers throws NullPointerException for a null instance, while the static
 * injectMApplication skips that check. Either path replaces the value the constructor stored.
 */
package com.melvira.hdcardvr.domain;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceInfo_MembersInjector implements MembersInjector<DeviceInfo> {
  private final Provider<Application> mApplicationProvider;

  public DeviceInfo_MembersInjector(Provider<Application> mApplicationProvider) {  
    this.mApplicationProvider = mApplicationProvider;
  }

  public static MembersInjector<DeviceInfo> create(Provider<Application> mApplicationProvider) {  
      return new DeviceInfo_MembersInjector(mApplicationProvider);
  }

  @Override
  public void injectMembers(DeviceInfo instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mApplication = mApplicationProvider.get();
  }

  public static void injectMApplication(DeviceInfo instance, Provider<Application> mApplicationProvider) {
    instance.mApplication = mApplicationProvider.get();
  }
}
