package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.camera193.CameraStandIn;

/** The module finds its camera (HTTP probe, UDP discovery), logs in and works on its card. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    private CameraStandIn camera;

    @After
    public void tearDown() {
        IOVWifiUtils.stopUDPTransport();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theCameraAnswersTheProbeAndTheDiscoveryWithItsAddress() throws Exception {
        ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        IOVWifiUtils.isReceiveIp = false;
        IOVWifiUtils.isSendUdpBroadcast = false;

        IOVWifiUtils.sendUDPBroadcast(new CameraDevice());
        ModuleRig.await(() -> IOVWifiUtils.isSendUdpBroadcast);

        assertTrue(IOVWifiUtils.isReceiveIp);
        assertEquals(ModuleRig.HOST, IOVWifiUtils.ipAddress);
    }

    @Test
    public void aLoggedInCameraListsItsRecordingsAndFormatsItsCard() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240101120000_1.mp4").toPath(), new byte[1000]);
        camera = ModuleRig.startCamera(dir);
        CameraDevice d = ModuleRig.bound(sdk);

        assertEquals(0, sdk.deviceService.login(d, 0, false));
        assertTrue(d.isConnected());
        assertEquals(1, sdk.playbackService.getPlaybackFiles(d).size());
        assertEquals(0, sdk.deviceService.formatSdcard(d).faultNo);
        assertEquals(0, sdk.playbackService.queryPlaybackList(d).size());
    }
}
