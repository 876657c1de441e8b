/*
 * Dagger factory for the RxBus binding. Because provideRxBus builds a new bus on every call,
 * components share one bus only when they cache the result under @Singleton.
 */
package com.melvira.hdcardvr.di;

import com.melvira.support.rxbus.RxBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * A {@link Factory} of {@link RxBus} instances created by invoking
 * {@link MstarCameraModule#provideRxBus()}.
 */
public final class MstarCameraModule_ProvideRxBusFactory implements Factory<RxBus> {
  private final MstarCameraModule module;

  public MstarCameraModule_ProvideRxBusFactory(MstarCameraModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public RxBus get() {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideRxBus(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RxBus> create(MstarCameraModule module) {
    return new MstarCameraModule_ProvideRxBusFactory(module);
  }
}
