/*
 * Runs LivePlayerActivity against a connected camera while ShakeHandsService is running. The first
 * test waits for the stream to replace the loading view. It then flips the camera's recording
 * state and watches the mark follow it. Next, it lets the camera capture a picture and opens it
 * from the thumbnail, checking the path and bytes of the album copy. Finally, it disconnects and
 * expects a toast and a finishing screen. The second test closes the camera's stream socket and
 * expects the player's error text. The last test feeds GPS points into the shared TrackManager and
 * checks how they are split into tracks.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.bz.playback.model.PlaybackInfo;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.track.manager.TrackManager;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;

import standin.camera193.CameraStandIn;

/** Live view over Wi-Fi: the camera's stream plays, the recording mark follows the camera, a picture it captures shows, opens and is in the album. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLiveJobTest {
    private final OpenPages pages = new OpenPages();

    private CameraStandIn camera;
    /**
     * Created only by the tests that need the keep-alive, and destroyed in tearDown if present.
     */
    private ServiceController<ShakeHandsService> keepAlive;

    @After
    public void tearDown() {
        pages.endAll();
        if (keepAlive != null) keepAlive.destroy();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theStreamPlaysAndTheOverlaysFollowTheCamera() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ScreenRig.connected(sdk);
        keepAlive = Robolectric.buildService(ShakeHandsService.class).create(); // as the home starts it on login
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid);
        ActivityController<LivePlayerActivity> c = Robolectric.buildActivity(LivePlayerActivity.class, i).setup();
        LivePlayerActivity live = c.get();
        View wait = live.findViewById(R.id.video_loading);
        // The loading view leaves once the stream starts, so the test waits on its visibility
        // instead of using a fixed delay.
        ModuleRig.await(() -> wait.getVisibility() != View.VISIBLE);
        assertFalse("the camera started its stream", live.isFinishing());
        assertEquals("the stream replaces the wait view", View.GONE, wait.getVisibility());
        assertFalse("and its text", live.findViewById(R.id.waitting_text).isShown());

        View recording = live.findViewById(R.id.record_stauts_img);
        camera.setRecording(false); // the camera's record button: the keep-alive's mailbox tells the phone
        // Each change reaches the screen through the keep-alive service, not through this thread,
        // so the test waits for it.
        ModuleRig.await(() -> recording.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, recording.getVisibility());
        camera.setRecording(true);
        ModuleRig.await(() -> recording.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, recording.getVisibility());

        View thumb = live.findViewById(R.id.capture_img_id);
        assertEquals("no snapshot yet", View.GONE, thumb.getVisibility());
        File captured = camera.capture(); // the camera captures a picture
        // The thumbnail appears only after the picture has reached the phone.
        ModuleRig.await(() -> thumb.getVisibility() == View.VISIBLE);
        thumb.performClick();
        Intent viewer = shadowOf(live).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the album paths under imgs_extr, and the first of them is the copy
        // of the captured picture.
        File inAlbum = new File(viewer.getStringArrayExtra("imgs_extr")[0]);
        // The album copy sits at PathUtils.getDirPath(d, 0) followed by the camera's file name,
        // and its bytes must match the camera's file.
        assertEquals(PathUtils.getDirPath(d, 0) + captured.getName(), inAlbum.getPath());
        assertArrayEquals(Files.readAllBytes(captured.toPath()), Files.readAllBytes(inAlbum.toPath()));

        sdk.deviceService.disconnect(d); // the camera leaves the phone's Wi-Fi
        // The toast is the device_msg_disconncet text with the device's display name filled in by
        // MessageFormat.
        assertEquals(MessageFormat.format(live.getString(R.string.device_msg_disconncet), d.getDisplayName()), ShadowToast.getTextOfLatestToast());
        assertTrue("the screen closes", live.isFinishing());
        // This controller was not opened through pages, so it is torn down here.
        c.pause().stop().destroy();
    }

    @Test
    public void aStreamThatNothingServesShowsThePlayersError() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ScreenRig.connected(sdk);
        // The private stream field is reached by reflection so the socket can be closed while the
        // camera still announces its port.
        Field stream = CameraStandIn.class.getDeclaredField("stream");
        stream.setAccessible(true);
        ((ServerSocket) stream.get(camera)).close(); // the camera names a stream port that nothing serves
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid);
        LivePlayerActivity live = pages.open(Robolectric.buildActivity(LivePlayerActivity.class, i)).get();
        TextView wait = live.findViewById(R.id.waitting_text);
        String error = live.getString(R.string.player_playing_err);
        // The wait ends when the player's error text replaces the wait text.
        ModuleRig.await(() -> error.contentEquals(wait.getText()));
        assertEquals(error, wait.getText().toString());
    }

    /** GPS points of two track files, the second's after the first's end: two tracks, each with its own points. */
    @Test
    public void pointsOfALaterTrackFileStartANewTrack() {
        TrackManager tracks = TrackManager.getInstance();
        // The TrackManager is a shared singleton that may already hold tracks, so counts and
        // indexes are taken relative to its size beforehand.
        int before = tracks.getTrackList().size();
        long[] times = {1768373700000L, 1768373701000L, 1768374360000L}; // 06:55:00, 06:55:01, 07:06:00 UTC
        String[] files = {"GPS_20260114065500_60_5_3.txt", "GPS_20260114065500_60_5_3.txt", "GPS_20260114070600_60_5_3.txt"};
        for (int n = 0; n < 3; n++) {
            GpsPoint p = new GpsPoint(22.5431, 113.9527);
            p.time = times[n];
            // The first two points share one file name. The third point's file starts at 07:06:00,
            // after the first file's points.
            tracks.addPoint(files[n], p);
        }
        List<PlaybackInfo> list = tracks.getTrackList();
        assertEquals("a track for each file", before + 2, list.size());
        PlaybackInfo first = list.get(before), second = list.get(before + 1);
        assertEquals(files[0], first.fileName);
        assertEquals(2, first.pointCount);
        // 1768373701000 − 1768373700000 = 1000, because the first file's two points are one second
        // apart.
        assertEquals(1000, first.duration);
        assertEquals(files[2], second.fileName);
        // The second track's start is the time of its only point.
        assertEquals(times[2], second.startTime);
        assertEquals(1, second.pointCount);
    }
}
