package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.camera193.CameraStandIn;
import standin.module.ModuleServer;

/** The camera firmware update, offered by the about screen as it resumes and run by the update screen to the camera's new version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private final OpenPages pages = new OpenPages();

    private CameraStandIn camera;
    private ModuleServer server;

    @After
    public void tearDown() {
        pages.endAll();
        if (server != null) server.stop();
        System.clearProperty("dashcam.server.host");
        ApiKeys.setUpdateServerPrefixes(null, null);
        ModuleRig.stopCamera(camera);
    }

    /** Starts the camera on its folder and the update server with one file, and logs the camera in online. */
    private CameraDevice serve(SdkManager sdk, File cameraDir, String path, byte[] file) throws Exception {
        camera = ModuleRig.startCamera(cameraDir, "127.0.0.125");
        File root = ModuleRig.tempDir();
        server = new ModuleServer(root);
        Files.write(new File(root, path).toPath(), file);
        server.start("127.0.0.126", 18090);
        System.setProperty("dashcam.server.host", "127.0.0.126:18090");
        Context c = RuntimeEnvironment.getApplication();
        // as the splash sets the update servers up before its package check
        ApiKeys.setUpdateServerPrefixes(c.getString(R.string.vyou_server_update_pre_release), c.getString(R.string.vyou_server_update_pre_beta));
        CameraDevice d = ScreenRig.connected(sdk);
        ScreenRig.online();
        return d;
    }

    /** Opens the about screen, accepts the update it offers and returns the update screen's intent. */
    private Intent acceptOffer() throws Exception {
        SlideAboutActivity about = pages.open(Robolectric.buildActivity(SlideAboutActivity.class)).get();
        ModuleRig.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        Button cancel = AlbumJobTest.find(offer.getWindow().getDecorView(), Button.class);
        ((ViewGroup) cancel.getParent()).getChildAt(1).performClick();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void theAboutScreenOffersTheCameraUpdateAndTheUpdateScreenPutsItOnTheCamera() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File cameraDir = ModuleRig.tempDir();
        byte[] firmware = "firmware 1.2.0".getBytes(StandardCharsets.UTF_8);
        CameraDevice d = serve(sdk, cameraDir, "update/camera_standin_1.2.0.bin", firmware);
        d.deviceId = "dev1"; // the camera's id as the device list keeps it (its model, version and lenses it told at login)

        Intent next = acceptOffer();
        assertEquals(1, next.getIntExtra("extra_update_mode", -1));

        sdk.updateManager.infoStore.getInfo("dev1").cameraRebootSec = 1; // a camera that reboots at once
        UpdateActivity update = pages.open(Robolectric.buildActivity(UpdateActivity.class, next)).get();
        File pushed = new File(cameraDir, "firmware.bin");
        ModuleRig.await(pushed::isFile);
        assertTrue("the firmware reached the camera", pushed.isFile());
        ModuleRig.await(() -> pushed.length() == firmware.length);
        assertArrayEquals(firmware, Files.readAllBytes(pushed.toPath()));
        // after its reboot the camera is logged in again and tells the new version: the update is done
        View done = update.findViewById(R.id.update_animation_success_layout);
        // (the screen waits 5 s after the new login before it checks the version)
        ModuleRig.await(() -> done.getVisibility() == View.VISIBLE, 40_000);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("1.2.0", d.version);
    }

    @Test
    public void theAboutScreenOffersTheEdogFileAndTheUpdateScreenPutsItOnTheCamera() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File cameraDir = ModuleRig.tempDir();
        byte[] edog = "edog data 3.1.0".getBytes(StandardCharsets.UTF_8);
        CameraDevice d = serve(sdk, cameraDir, "update/edog_standin_3.1.0.bin", edog);

        Intent next = acceptOffer();
        assertEquals(2, next.getIntExtra("extra_update_mode", -1));

        pages.open(Robolectric.buildActivity(UpdateActivity.class, next));
        File pushed = new File(cameraDir, "edog.bin");
        ModuleRig.await(() -> pushed.length() == edog.length);
        assertArrayEquals(edog, Files.readAllBytes(pushed.toPath()));
        sdk.deviceService.login(d, 0, false);
        assertEquals("3.1.0", d.edogVersion);
    }
}
