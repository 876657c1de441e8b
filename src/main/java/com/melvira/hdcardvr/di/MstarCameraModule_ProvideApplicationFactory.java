/*
 * Dagger factory for the Application binding. Each get() asks the module it was built with, and a
 * null result becomes a NullPointerException rather than being handed out. create() and the
 * constructor build the same factory.
 */
package com.melvira.hdcardvr.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} of {@link Application} instances created by invoking
 * {@link MstarCameraModule#provideApplication()}.
 */
public final class MstarCameraModule_ProvideApplicationFactory implements Factory<Application> {
  private final MstarCameraModule module;

  public MstarCameraModule_ProvideApplicationFactory(MstarCameraModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
    // The message names the rule: a @Provides method that is not @Nullable may not return null.
    return Preconditions.checkNotNull(
        module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(MstarCameraModule module) {
    return new MstarCameraModule_ProvideApplicationFactory(module);
  }
}
