package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.GridView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.ui.activity.DeviceEventActivity;
import com.bririrex.app.ui.handlerview.SnapshotEventView;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The camera's events (a screen the module declares and starts nowhere: opened directly): a snapshot event it saved is listed on the snapshot page. */
@RunWith(RobolectricTestRunner.class)
public class EventJobTest {

    @After
    public void tearDown() {
        ModuleRig.stopCamera(null);
    }

    @Test
    public void aSavedSnapshotEventIsListed() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        CameraDevice d = ModuleRig.bound(sdk);
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile event = new ImageFile();
        event.localPath = photo.getPath();
        event.name = photo.getName();
        event.albumId = MediaHelper.getAlbumId(d);
        event.fileType = 7; // a snapshot event's photo (the snapshot page lists kinds 1 and 7)
        sdk.mediaManager.update(event);

        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceEventActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid);
        ActivityController<DeviceEventActivity> c = Robolectric.buildActivity(DeviceEventActivity.class, i).setup();
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            SnapshotEventView page = AlbumJobTest.find(c.get().getWindow().getDecorView(), SnapshotEventView.class);
            grid[0] = page == null ? null : page.findViewById(R.id.gridview);
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
        });
        assertNotNull(grid[0]);
        assertTrue(grid[0].getAdapter().getCount() > 0);
        c.pause().stop().destroy();
    }
}
