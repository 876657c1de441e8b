/*
 * Implements ApplicationComponent by wiring MstarCameraModule's three bindings, Application,
 * DeviceConnectionDomain and RxBus, into one members injector per class that takes values from the
 * graph. Instances are created only through Builder: the module must be set, build() creates the
 * component, and initialize() creates every provider and injector once, in dependency order. The
 * three module bindings are wrapped in ScopedProvider, so each is created on its first get() and
 * then reused by every injector of this component. Each inject overload hands its argument either
 * to a stored injector or to a no-op injector that sets nothing.
 */
package com.melvira.hdcardvr.di;

import android.app.Application;

import com.melvira.hdcardvr.MstarCameraApplication;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.DeviceInfo;
import com.melvira.hdcardvr.domain.DeviceInfo_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.MstarCameraFragment;
import com.melvira.hdcardvr.viewpresenter.album.AlbumFragment;
import com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter;
import com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetPresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetPresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetPresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.OfflineMapFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetSecondFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileFragment_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceVideoPlayerFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceVideoPlayerFragment_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity_MembersInjector;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.VideoPlayerActivity;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewPresenter;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewPresenter_MembersInjector;
import com.melvira.support.rxbus.RxBus;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Cached Application binding. The DeviceConnectionDomain factory and the Application-only
   * injectors all read this same provider, so they share one Application.
   */
  private Provider<Application> provideApplicationProvider;
  
  /**
   * Receives only the Application provider, so injecting the activity never creates the device
   * connection or the bus.
   */
  private MembersInjector<MstarCameraActivity> mstarCameraActivityMembersInjector;
  
  /**
   * Cached DeviceConnectionDomain, built from the cached Application on first use. It is shared by
   * the HdIjkPlayerActivity injector, the presenter injectors and the three fragment injectors.
   */
  private Provider<DeviceConnectionDomain> provideDeviceConnectionDomainProvider;
  
  private MembersInjector<HdIjkPlayerActivity> hdIjkPlayerActivityMembersInjector;
  
  private MembersInjector<DeviceInfo> deviceInfoMembersInjector;
  
  /**
   * Cached RxBus, so every presenter injected through this component receives the same bus
   * instance.
   */
  private Provider<RxBus> provideRxBusProvider;
  
  private MembersInjector<PreviewPresenter> previewPresenterMembersInjector;
  
  private MembersInjector<DeviceSetPresenter> deviceSetPresenterMembersInjector;
  
  private MembersInjector<FilePresenter> filePresenterMembersInjector;
  
  private MembersInjector<DeviceWifiSetPresenter> deviceWifiSetPresenterMembersInjector;
  
  private MembersInjector<AlbumPresenter> albumPresenterMembersInjector;
  
  private MembersInjector<LYSetPresenter> lYSetPresenterMembersInjector;
  
  private MembersInjector<LYFilePresenter> lYFilePresenterMembersInjector;
  
  private MembersInjector<FileFragment> fileFragmentMembersInjector;
  
  private MembersInjector<DeviceVideoPlayerFragment> deviceVideoPlayerFragmentMembersInjector;
  
  private MembersInjector<LYFileFragment> lYFileFragmentMembersInjector;
  
  /**
   * Private, so instances come only from Builder.build(), which has already checked that the
   * module is set. Wiring happens here eagerly, but nothing is created from the module until some
   * provider's get() is first called.
   */
  private DaggerApplicationComponent(Builder builder) {  initialize(builder);}
  
  /**
   * Returns a fresh Builder on each call. Every build() from it yields an independent component
   * with its own cached instances.
   */
  public static Builder builder() {  return new Builder();}
  
  /**
   * Order matters here because each create call captures the current value of the fields passed to
   * it. Moving the DeviceConnectionDomain line above the Application line, for example, would hand
   * that factory a null provider.
   */
  private void initialize(final Builder builder) {  
    // ScopedProvider keeps the first value from the module factory, so every later get() returns
    // that same Application.
    this.provideApplicationProvider = ScopedProvider.create(MstarCameraModule_ProvideApplicationFactory.create(builder.mstarCameraModule));
    this.mstarCameraActivityMembersInjector = MstarCameraActivity_MembersInjector.create(provideApplicationProvider);
    // Takes the scoped Application provider, so the domain object is built from the one cached
    // Application. The outer ScopedProvider keeps the first successful result, so
    // provideDeviceConnectionDomain runs once per component and later gets reuse it.
    this.provideDeviceConnectionDomainProvider = ScopedProvider.create(MstarCameraModule_ProvideDeviceConnectionDomainFactory.create(builder.mstarCameraModule, provideApplicationProvider));
    this.hdIjkPlayerActivityMembersInjector = HdIjkPlayerActivity_MembersInjector.create(provideDeviceConnectionDomainProvider);
    // Like the MstarCameraActivity injector, this one is given only the Application provider.
    this.deviceInfoMembersInjector = com.melvira.hdcardvr.domain.DeviceInfo_MembersInjector.create(provideApplicationProvider);
    this.provideRxBusProvider = ScopedProvider.create(MstarCameraModule_ProvideRxBusFactory.create(builder.mstarCameraModule));
    // All seven presenter injectors take the same pair of providers, RxBus first and
    // DeviceConnectionDomain second. Every presenter therefore ends up holding identical shared
    // instances.
    this.previewPresenterMembersInjector = PreviewPresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.deviceSetPresenterMembersInjector = DeviceSetPresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.filePresenterMembersInjector = FilePresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.deviceWifiSetPresenterMembersInjector = DeviceWifiSetPresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.albumPresenterMembersInjector = AlbumPresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.lYSetPresenterMembersInjector = LYSetPresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    this.lYFilePresenterMembersInjector = LYFilePresenter_MembersInjector.create(provideRxBusProvider, provideDeviceConnectionDomainProvider);
    // These three fragment injectors take only the device connection provider, not the bus.
    this.fileFragmentMembersInjector = FileFragment_MembersInjector.create(provideDeviceConnectionDomainProvider);
    this.deviceVideoPlayerFragmentMembersInjector = DeviceVideoPlayerFragment_MembersInjector.create(provideDeviceConnectionDomainProvider);
    this.lYFileFragmentMembersInjector = LYFileFragment_MembersInjector.create(provideDeviceConnectionDomainProvider);
  }
  
  /**
   * A no-op injector leaves the application object unchanged; no binding is supplied to it.
   */
  @Override
  public void inject(MstarCameraApplication mstarCameraApplication) {    MembersInjectors.<MstarCameraApplication>noOp().injectMembers(mstarCameraApplication);  }
  
  /**
   * Delegates to the injector built in initialize(), which fills the activity from the cached
   * Application provider.
   */
  @Override
  public void inject(MstarCameraActivity activity) {    mstarCameraActivityMembersInjector.injectMembers(activity);  }
  
  @Override
  public void inject(MstarCameraFragment fragment) {    MembersInjectors.<MstarCameraFragment>noOp().injectMembers(fragment);  }
  
  @Override
  public void inject(ContainerActivity activity) {    MembersInjectors.<ContainerActivity>noOp().injectMembers(activity);  }
  
  @Override
  public void inject(VideoPlayerActivity activity) {    MembersInjectors.<VideoPlayerActivity>noOp().injectMembers(activity);  }
  
  /**
   * Fills the player from the shared DeviceConnectionDomain, creating it on this call if no
   * earlier injection already did.
   */
  @Override
  public void inject(HdIjkPlayerActivity activity) {    hdIjkPlayerActivityMembersInjector.injectMembers(activity);  }
  
  /**
   * Fills an existing DeviceInfo from the cached Application. Repeated calls hand it the same
   * Application instance each time.
   */
  @Override
  public void inject(DeviceInfo deviceInfo) {    deviceInfoMembersInjector.injectMembers(deviceInfo);  }
  
  /**
   * Example: injecting a PreviewPresenter and then a FilePresenter makes the first call create the
   * RxBus and DeviceConnectionDomain. The second call receives those same two instances from the
   * scoped providers.
   */
  @Override
  public void inject(PreviewPresenter previewPresenter) {    previewPresenterMembersInjector.injectMembers(previewPresenter);  }
  
  @Override
  public void inject(DeviceSetPresenter deviceSetPresenter) {    deviceSetPresenterMembersInjector.injectMembers(deviceSetPresenter);  }
  
  @Override
  public void inject(FilePresenter filePresenter) {    filePresenterMembersInjector.injectMembers(filePresenter);  }
  
  @Override
  public void inject(DeviceWifiSetPresenter deviceWifiSetPresenter) {    deviceWifiSetPresenterMembersInjector.injectMembers(deviceWifiSetPresenter);  }
  
  @Override
  public void inject(AlbumPresenter albumPresenter) {    albumPresenterMembersInjector.injectMembers(albumPresenter);  }
  
  @Override
  public void inject(LYSetPresenter lySetPresenter) {    lYSetPresenterMembersInjector.injectMembers(lySetPresenter);  }
  
  @Override
  public void inject(LYFilePresenter lyFilePresenter) {    lYFilePresenterMembersInjector.injectMembers(lyFilePresenter);  }
  
  /**
   * Returns without touching the fragment, as every no-op overload here does. Its fields stay as
   * the fragment itself set them.
   */
  @Override
  public void inject(PreviewFragment previewFragment) {    MembersInjectors.<PreviewFragment>noOp().injectMembers(previewFragment);  }
  
  @Override
  public void inject(DeviceSetFragment deviceSetFragment) {    MembersInjectors.<DeviceSetFragment>noOp().injectMembers(deviceSetFragment);  }
  
  @Override
  public void inject(SetFragment setFragment) {    MembersInjectors.<SetFragment>noOp().injectMembers(setFragment);  }
  
  @Override
  public void inject(SetSecondFragment setSecondFragment) {    MembersInjectors.<SetSecondFragment>noOp().injectMembers(setSecondFragment);  }
  
  /**
   * FileFragment receives the shared DeviceConnectionDomain, unlike the settings fragments around
   * it, which are no-ops.
   */
  @Override
  public void inject(FileFragment fileFragment) {    fileFragmentMembersInjector.injectMembers(fileFragment);  }
  
  @Override
  public void inject(DeviceVideoPlayerFragment deviceVideoPlayerFragment) {    deviceVideoPlayerFragmentMembersInjector.injectMembers(deviceVideoPlayerFragment);  }
  
  @Override
  public void inject(DeviceWifiSetFragment deviceWifiSetFragment) {    MembersInjectors.<DeviceWifiSetFragment>noOp().injectMembers(deviceWifiSetFragment);  }
  
  @Override
  public void inject(AlbumFragment albumFragment) {    MembersInjectors.<AlbumFragment>noOp().injectMembers(albumFragment);  }
  
  @Override
  public void inject(LocalAlbumFragment localAlbumFragment) {    MembersInjectors.<LocalAlbumFragment>noOp().injectMembers(localAlbumFragment);  }
  
  @Override
  public void inject(OfflineMapFragment offlineMapFragment) {    MembersInjectors.<OfflineMapFragment>noOp().injectMembers(offlineMapFragment);  }
  
  @Override
  public void inject(LYSetFragment lySetFragment) {    MembersInjectors.<LYSetFragment>noOp().injectMembers(lySetFragment);  }
  
  @Override
  public void inject(LYFileFragment lyFileFragment) {    lYFileFragmentMembersInjector.injectMembers(lyFileFragment);  }
  
  /**
   * Collects the single required module. build() may be called more than once; each call creates a
   * new component that shares only the module object with the others.
   */
  public static final class Builder {
    private MstarCameraModule mstarCameraModule;
    
    private Builder() {      
    }
    
    public ApplicationComponent build() {
      // Fails at build time, not later when a provider would call into a null module. The message
      // carries the module's canonical class name.
      if (mstarCameraModule == null) {
        throw new IllegalStateException(MstarCameraModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }
    
    public Builder mstarCameraModule(MstarCameraModule mstarCameraModule) {
      // Null is rejected here at once with a NullPointerException. A second call replaces the
      // earlier module.
      this.mstarCameraModule = Preconditions.checkNotNull(mstarCameraModule);
      return this;
    }
  }
}
