/*
 * Declares the entry points of the camera app's Dagger graph. It is a Singleton-scoped component
 * built from MstarCameraModule, with one inject overload for each activity, fragment, presenter or
 * domain class that receives fields from it. Callers build one implementation and keep it. Each
 * object is then passed to its matching overload after it is created and before it reads any
 * injected field.
 */
package com.melvira.hdcardvr.di;

import com.melvira.hdcardvr.MstarCameraApplication;
import com.melvira.hdcardvr.domain.DeviceInfo;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.MstarCameraFragment;
import com.melvira.hdcardvr.viewpresenter.album.AlbumFragment;
import com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter;
import com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetPresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.OfflineMapFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetSecondFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceVideoPlayerFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.VideoPlayerActivity;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewPresenter;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton scope ties each scoped binding to one component instance. Objects injected through the
 * same component share those instances, while a second component would hold its own.
 */
@Singleton
@Component(modules = MstarCameraModule.class)
public interface ApplicationComponent {
    /**
     * Java picks the overload from the argument's compile-time type. An unlisted subclass of any
     * type here therefore falls back to its base type's overload, and only the fields that base
     * class declares get filled.
     */
    void inject(com.melvira.hdcardvr.viewpresenter.MstarCameraActivity activity);

    void inject(com.melvira.hdcardvr.viewpresenter.MstarCameraFragment fragment);

    void inject(MstarCameraApplication application);

    void inject(ContainerActivity activity);

    void inject(VideoPlayerActivity activity);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity activity);

    /**
     * DeviceInfo is a domain class rather than a screen. An existing instance is handed in, and
     * the implementation fills it from the Application binding only.
     */
    void inject(DeviceInfo deviceInfo);

    /**
     * Presenters are not constructed by the graph. Each presenter instance has to pass through its
     * overload here after construction. The implementation then gives it the shared RxBus and
     * DeviceConnectionDomain.
     */
    void inject(com.melvira.hdcardvr.viewpresenter.preview.PreviewPresenter previewPresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetPresenter deviceSetPresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter filePresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetPresenter deviceWifiSetPresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter albumPresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetPresenter lySetPresenter);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter lyFilePresenter);

    /**
     * In the implementing class, most fragment overloads from here on leave the fragment
     * unchanged. Only FileFragment, DeviceVideoPlayerFragment and LYFileFragment receive a
     * DeviceConnectionDomain.
     */
    void inject(com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment previewFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetFragment deviceSetFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetFragment setFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.SetSecondFragment setSecondFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment fileFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceVideoPlayerFragment deviceVideoPlayerFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceWifiSetFragment deviceWifiSetFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.album.AlbumFragment albumFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment localAlbumFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.OfflineMapFragment offlineMapFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.LYSetFragment lySetFragment);

    void inject(com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileFragment lyFileFragment);
}
