/*
 * Supplies DeviceConnectionDomain values to the component by calling
 * MstarCameraModule.provideDeviceConnectionDomain with the Application taken from its provider,
 * and rejects a null result.
 */
package com.melvira.hdcardvr.di;

import android.app.Application;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Factory} of {@link DeviceConnectionDomain} instances created by invoking
 * {@link MstarCameraModule#provideDeviceConnectionDomain(Application)}.
 */
public final class MstarCameraModule_ProvideDeviceConnectionDomainFactory
    implements Factory<DeviceConnectionDomain> {
  private final MstarCameraModule module;
  private final Provider<Application> applicationProvider;

  public MstarCameraModule_ProvideDeviceConnectionDomainFactory(
      MstarCameraModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  /**
   * Caches nothing: every get() fetches the Application and calls the module again. Sharing one
   * instance relies on the component wrapping this factory in ScopedProvider. A null from the
   * module throws NullPointerException carrying the message below.
   */
  @Override
  public DeviceConnectionDomain get() {
    return Preconditions.checkNotNull(
        module.provideDeviceConnectionDomain(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static creator used by the component's initialize(); it returns the instance typed as Factory.
   */
  public static Factory<DeviceConnectionDomain> create(
      MstarCameraModule module, Provider<Application> applicationProvider) {
    return new MstarCameraModule_ProvideDeviceConnectionDomainFactory(
        module, applicationProvider);
  }
}
