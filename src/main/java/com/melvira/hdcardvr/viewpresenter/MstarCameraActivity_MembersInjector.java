/*
 * Fills MstarCameraActivity's injected Application field from a provider. The instance method
 * rejects a null activity; the static helper sets the field without that check. The provider is
 * asked again on every injection.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MstarCameraActivity_MembersInjector implements MembersInjector<MstarCameraActivity> {
  private final Provider<Application> mApplicationProvider;

  public MstarCameraActivity_MembersInjector(Provider<Application> mApplicationProvider) {  
    this.mApplicationProvider = mApplicationProvider;
  }

  public static MembersInjector<MstarCameraActivity> create(Provider<Application> mApplicationProvider) {  
      return new MstarCameraActivity_MembersInjector(mApplicationProvider);
  }

  @Override
  public void injectMembers(MstarCameraActivity instance) {  
    // Fails early with a clear message instead of at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mApplication = mApplicationProvider.get();  
  }

  public static void injectMApplication(MstarCameraActivity instance, Provider<Application> mApplicationProvider) {
    instance.mApplication = mApplicationProvider.get();
  }
}
