package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.BootReceiver;
import com.bririrex.app.sdk.sync.SyncConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import standin.camera193.CameraStandIn;

/** After boot the background service logs in to the camera and fetches its event files to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    private CameraStandIn camera;
    private ServiceController<BgProcessService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void bootStartsTheServiceWhichFetchesTheCamerasEventFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240101120000_event.mp4").toPath(), new byte[4096]);
        camera = ModuleRig.startCamera(dir, CameraJobTest.CAM);
        CameraDevice d = ModuleRig.bound(sdk);
        SyncConfig.bgRunning = true;

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgProcessService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BgProcessService.class, started).create().startCommand(0, 1);
        BgProcessService bg = service.get();

        assertEquals(0, bg.loginDevice(d, 1));
        bg.downloadQueue.check(d);
        File got = new File(bg.downloadQueue.dirOf(d), "20240101120000_event.mp4");
        ModuleRig.await(() -> got.length() == 4096 && !bg.downloadQueue.isDownloading());
        assertEquals(4096, got.length());
    }
}
