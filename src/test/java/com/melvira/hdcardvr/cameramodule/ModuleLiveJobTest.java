package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import standin.camera193.CameraStandIn;

/** Live view over Wi-Fi: the camera's stream plays, the recording mark follows the camera, a snapshot shows and opens. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLiveJobTest {
    private CameraStandIn camera;

    @After
    public void tearDown() {
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theStreamPlaysAndTheOverlaysFollowTheCamera() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ScreenRig.connected(sdk);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Hosts.cameraUrl(d.getRtspUrl())), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid);
        ActivityController<LivePlayerActivity> c = Robolectric.buildActivity(LivePlayerActivity.class, i).setup();
        LivePlayerActivity live = c.get();
        View wait = live.findViewById(R.id.video_loading);
        ModuleRig.await(() -> wait.getVisibility() != View.VISIBLE);
        assertFalse("the camera started its stream", live.isFinishing());
        assertEquals("the stream replaces the wait view", View.GONE, wait.getVisibility());

        sdk.devMgr.notifyMsg(264449, true); // the camera reports it is recording
        ModuleRig.await(() -> live.findViewById(R.id.record_stauts_img).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, live.findViewById(R.id.record_stauts_img).getVisibility());

        File snap = new File(ModuleRig.tempDir(), "snap.jpg");
        try (FileOutputStream o = new FileOutputStream(snap)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        View thumb = live.findViewById(R.id.capture_img_id);
        assertEquals("no snapshot yet", View.GONE, thumb.getVisibility());
        sdk.fileMgr.notifyMsg(198145, snap.getPath()); // a snapshot saved on the phone
        ModuleRig.await(() -> thumb.getVisibility() == View.VISIBLE);
        thumb.performClick();
        Intent viewer = shadowOf(live).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(snap.getPath(), viewer.getStringArrayExtra("imgs_extr")[0]);
        c.pause().stop().destroy();
    }
}
