/*
 * Opens DeviceEventActivity directly and counts the cells in the grids of its snapshot and
 * urgent-event pages. In the local test, a picture and a clip are written to the camera's folder
 * and the phone saves a snapshot. BgProcessService then fetches the camera's events into the media
 * DAOs, and only then does the screen open. In the cloud test, a ModuleServer serves a clip from a
 * folder named after the device key, and the API servers are pointed at the app's pre-release
 * strings. The fields keep the camera, server and service so that tearDown can release each one.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.ui.activity.DeviceEventActivity;
import com.bririrex.app.ui.handlerview.SnapshotEventView;
import com.bririrex.app.ui.handlerview.UrgentEventView;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import standin.camera193.CameraStandIn;
import standin.module.ModuleServer;

/**
 * The camera's events (a screen the module declares and starts nowhere: opened directly): the phone's snapshots and the
 * camera's event files the background service fetched, and the clips the camera uploaded to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class EventJobTest {
    private CameraStandIn camera;
    private ModuleServer server;
    private ServiceController<BgProcessService> service;

    @After
    public void tearDown() {
        // Each of these is released only if its test created it.
        if (service != null) service.destroy();
        if (server != null) server.stop();
        // The host property and the API servers are reset after every test, even tests that never
        // set them, so the cloud test's settings don't carry into the next test.
        System.clearProperty("dashcam.server.host");
        ApiKeys.setApiServers("", "", "", "", false, "", "", false);
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void aSnapshotAndTheCamerasFetchedEventsAreListedOnTheirPages() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        // The file names carry the date that the screen groups the camera's files under. The sizes
        // are arbitrary non-zero lengths.
        Files.write(new File(dir, "20240101120000.jpg").toPath(), new byte[100]);
        Files.write(new File(dir, "20240101121000.mp4").toPath(), new byte[1000]);
        camera = ScreenRig.startCamera(dir);
        CameraDevice d = ScreenRig.connected(sdk);
        File photo = new File(ModuleRig.tempDir(), "20240101130000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        sdk.deviceService.saveSnapshot(photo, false, d); // as the player's snapshot button saves it
        service = Robolectric.buildService(BgProcessService.class).create();
        service.get().queryEvents(d); // its fetch of the camera's event files
        // Waits until both the fetch and the saved snapshot are in the database: two images (the
        // camera's and the phone's) and one video.
        ModuleRig.await(() -> sdk.mediaManager.imageDao.queryAll().size() == 2 && sdk.mediaManager.videoDao.queryAll().size() == 1);

        ActivityController<DeviceEventActivity> c = open(d, false);
        // count waits until there are at least 10 cells, and the equality then also fails if there
        // are more than 10.
        assertEquals("the camera's picture under its name's date, the phone's under today, each date a row of three", 10, count(c, SnapshotEventView.class, 10));
        assertEquals("a date's row of three and the camera's clip", 4, count(c, UrgentEventView.class, 4));
        c.pause().stop().destroy();
    }

    @Test
    public void theCloudAlbumListsTheClipsTheCameraUploaded() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        CameraDevice d = ModuleRig.bound(sdk);
        File root = ModuleRig.tempDir();
        // The folder is named after the device key, with every character other than a letter,
        // digit, underscore, dot or dash turned into an underscore. For example, a key ab:cd
        // becomes ab_cd.
        File clips = new File(root, "cloud/" + d.getDeviceKey().replaceAll("[^A-Za-z0-9_.-]", "_") + "/7");
        clips.mkdirs();
        Files.write(new File(clips, "u1.mp4").toPath(), new byte[10]);
        server = new ModuleServer(root);
        server.start("127.0.0.107", 18090);
        System.setProperty("dashcam.server.host", "127.0.0.107:18090");
        Context app = RuntimeEnvironment.getApplication();
        // Points the API at the app's own pre-release, share, shopping and beta server strings,
        // with both flags false.
        ApiKeys.setApiServers(app.getString(R.string.vyou_server_api_pre_release_http), app.getString(R.string.vyou_server_api_pre_release_https),
                app.getString(R.string.vyou_server_api_share_release_https), app.getString(R.string.vyou_server_api_shopping_release_http), false,
                app.getString(R.string.vyou_server_api_pre_beta_http), app.getString(R.string.vyou_server_api_pre_beta_https), false);

        ActivityController<DeviceEventActivity> c = open(d, true);
        assertEquals("a date's row of three and the clip", 4, count(c, UrgentEventView.class, 4));
        c.pause().stop().destroy();
    }

    /** The cloud album's events of a camera the phone no longer knows: the screen closes. */
    @Test
    public void theCloudEventsOfAnUnknownCameraCloseTheScreen() {
        ScreenRig.startSdk();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceEventActivity.class)
                .putExtra("extra_uuid", "gone").putExtra("extra_bssid", "02:00:00:00:00:09").putExtra("is_from_cloud_album", true);
        ActivityController<DeviceEventActivity> c = Robolectric.buildActivity(DeviceEventActivity.class, i).create();
        // create alone is enough here, because the unknown uuid makes the activity finish during
        // onCreate.
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    private static ActivityController<DeviceEventActivity> open(CameraDevice d, boolean cloud) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceEventActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid).putExtra("is_from_cloud_album", cloud);
        // setup takes the activity through create, start, resume and visible, so its pages are
        // laid out before any counting.
        return Robolectric.buildActivity(DeviceEventActivity.class, i).setup();
    }

    /** The cells of the page's grid once it has at least min. */
    private static int count(ActivityController<DeviceEventActivity> c, Class<? extends View> page, int min) throws InterruptedException {
        // A one-element array lets the waiting lambda pass out the grid it found, since a lambda
        // cannot assign a local variable.
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            View p = AlbumJobTest.find(c.get().getWindow().getDecorView(), page);
            grid[0] = p == null ? null : p.findViewById(R.id.gridview);
            // The wait ends only when the page, its grid and its adapter all exist and the adapter
            // holds at least min cells.
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() >= min;
        });
        // If the wait returned without finding a grid, this fails as an assertion instead of a
        // NullPointerException on the next line.
        assertNotNull(grid[0]);
        return grid[0].getAdapter().getCount();
    }
}
