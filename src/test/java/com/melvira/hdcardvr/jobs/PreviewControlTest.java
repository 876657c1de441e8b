/*
 * Tests how MstarCameraActivity picks a camera family from the phone's Wi-Fi address and then
 * drives that camera. launchOn sets the camera host property, stores the privacy choice and the
 * phone address, then opens the activity. Each test then waits on the camera server's state, on
 * files appearing in its SD folders, or on the stored device_type. By address, 192.72.* is
 * expected to be mstar, 192.168.* is lianyong when the LY probe is answered and mstar2 otherwise,
 * and 193.168.* is ddp with SplashActivity started.
 */
package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bririrex.app.ui.activity.SplashActivity;
import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewPresenter;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.videolan.libvlc.MediaPlayer;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** Jobs J2/J3: the launcher finds an MStar camera by the phone's address and drives it from the preview. */
@RunWith(RobolectricTestRunner.class)
public class PreviewControlTest extends CameraStandInTest {
    @Test
    public void mstarCameraIsFoundClockSetRecordingStartedThenSnapshotLockAndReconnect() throws Exception {
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18141, 18142);
        // The phone address picks the family; the camera itself is reached through
        // CameraHost.PROPERTY at port 18141.
        MstarCameraActivity activity = launchOn("192.72.1.3", 18141);
        // Both conditions must hold: once it has found the camera, the app is expected to set the
        // clock and start recording.
        waitFor(() -> mstar.isRecording() && mstar.settings().containsKey("Last.TimeSettings"));
        assertEquals("mstar", deviceType());
        // The clock is sent as the year, then five two-digit fields, each followed by $, e.g.
        // 2024$01$01$10$00$00$.
        assertTrue(mstar.settings().get("Last.TimeSettings").matches("\\d{4}(\\$\\d\\d){5}\\$"));

        PreviewFragment preview = (PreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container);
        PreviewPresenter presenter = field(preview, "mPresenter");
        // snapShot and setEmer are called on the presenter directly; each one is checked by
        // exactly one new file in the camera's Photo or Event folder.
        presenter.snapShot();
        waitFor(() -> count(new File(tmp.getRoot(), "SD/Photo/F")) == 1);
        presenter.setEmer();
        waitFor(() -> count(new File(tmp.getRoot(), "SD/Event/F")) == 1);
        activity.findViewById(R.id.video_mode_img).performClick(); // front to rear
        // mCameraId goes from 0 (front) to 1 (rear), and the camera's preview source setting must
        // then read rear.
        waitFor(() -> (Integer) field(preview, "mCameraId") == 1);
        assertEquals("rear", mstar.settings().get("Camera.Preview.Source.1.Camid"));
        activity.findViewById(R.id.video_mode_img).performClick(); // the camera reports rear: back to front
        waitFor(() -> (Integer) field(preview, "mCameraId") == 0 && "front".equals(mstar.settings().get("Camera.Preview.Source.1.Camid")));

        waitFor(() -> field(preview, "mIsRtspPlay")); // the live view drops and is played again a second later
        // Stopping the current player drops the live view, and the app is expected to replay it
        // after a delay.
        MediaPlayer dropped = field(preview, "mMediaPlayer");
        dropped.stop();
        // Advances the main looper's clock by one second, so the delayed replay posted there runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A different MediaPlayer instance that is playing RTSP shows the stream was rebuilt, not
        // resumed.
        waitFor(() -> field(preview, "mMediaPlayer") != dropped && (Boolean) field(preview, "mIsRtspPlay"));
    }

    /** On 192.168.*, a camera that answers the LY probe is LY, recording is started, then stopped, a photo taken and a clip locked. */
    @Test
    public void cameraOn192168AnsweringTheLyProbeIsLy() throws Exception {
        ly = new HiSiCameraStandIn(tmp.getRoot());
        ly.start(HOST, 18143, 0);
        MstarCameraActivity activity = launchOn("192.168.1.3", 18143);
        PreviewFragment preview = (PreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container);
        waitFor(() -> "lianyong".equals(deviceType()));
        waitFor(() -> field(preview, "mLYisRecording")); // the idle camera starts recording (movie mode, clock set, duration 0)
        assertTrue(ly.isRecording());
        // The camera's reply to command 3014 must carry command 3001 with status 1.
        assertTrue(ask(18143, "3014").contains("<Cmd>3001</Cmd>\n<Status>1</Status>"));

        activity.findViewById(R.id.record_state_img).performClick();
        waitFor(() -> !(Boolean) field(preview, "mLYisRecording"));
        // Stopping recording leaves exactly one clip in SD/Normal/F.
        assertEquals(1, count(new File(tmp.getRoot(), "SD/Normal/F")));
        activity.findViewById(R.id.snap_ImageView).performClick(); // photo mode, capture, back to movie mode
        waitFor(() -> count(new File(tmp.getRoot(), "SD/Photo/F")) == 1);
        // The same reply must appear again before the next click starts recording.
        waitFor(() -> ask(18143, "3014").contains("<Cmd>3001</Cmd>\n<Status>1</Status>"));
        activity.findViewById(R.id.record_state_img).performClick();
        waitFor(() -> field(preview, "mLYisRecording"));
        activity.findViewById(R.id.lock_ImageView).performClick();
        waitFor(() -> count(new File(tmp.getRoot(), "SD/Event/F")) == 1);
        activity.findViewById(R.id.video_mode_img).performClick(); // front to rear
        // After the switch to rear, mLYVideoType must be 3.
        waitFor(() -> (Integer) field(preview, "mLYVideoType") == 3);
    }

    /** ... and one that doesn't but answers the CGI is MStar2. */
    @Test
    public void cameraOn192168AnsweringOnlyTheCgiIsMStar2() throws Exception {
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18144, 18145);
        // This camera gives no LY answer, so the app is expected to store mstar2.
        launchOn("192.168.1.3", 18144);
        waitFor(() -> "mstar2".equals(deviceType()));
        waitFor(() -> mstar.settings().containsKey("Last.TimeSettings"));
    }

    /** Job J16: a camera at 193.168.* belongs to the camera module, which is opened in the app's place. */
    @Test
    public void cameraOn193168IsHandedToTheCameraModule() throws Exception {
        // Restored in the finally block, so later tests keep the previous handler even if the
        // launch throws.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MstarCameraActivity activity;
        try {
            activity = launchOn("193.168.0.3", 18149); // nothing listens there
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before); // the module's crash handler ends the JVM
        }
        assertTrue(activity.isFinishing());
        assertEquals("ddp", deviceType());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    private MstarCameraActivity launchOn(String phoneIp, int port) throws Exception {
        // Sends the app's camera traffic to the local server on this port, whatever address the
        // phone reports.
        System.setProperty(CameraHost.PROPERTY, HOST + ":" + port);
        Application app = RuntimeEnvironment.getApplication();
        // The privacy choice is stored as agreed before the activity is built.
        app.getSharedPreferences("user_privacy_policy", Context.MODE_PRIVATE).edit().putString("user_key", "agree").commit();
        phoneOnCameraWifi(phoneIp);
        return pages.open(Robolectric.buildActivity(MstarCameraActivity.class)).get();
    }

    /**
     * Returns an empty string until the app stores a device type, so the waits can compare against
     * it at any time.
     */
    private static String deviceType() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_device", Context.MODE_PRIVATE)
                .getString("device_type", "");
    }

    /**
     * Counts the entries in a camera folder; a folder not yet created counts as 0 because
     * File.list returns null for it.
     */
    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }
}
