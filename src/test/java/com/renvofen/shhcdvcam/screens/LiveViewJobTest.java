package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.viewmodel.ControlViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import kotlin.Unit;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import app.preview.LivePlayerView;
import com.drameria.common.SimpleProgressDialog;
import com.drameria.common.ex.ViewExKt;
import com.drameria.widget.PressResourceImageView;
import casemanager.DeviceHolder;
import player2.ControlFragment;
import standin.camera.GkCameraStandIn;
import standin.camera.JieLiCameraStandIn;
import standin.camera.MStarCameraStandIn;
import standin.camera.YiZhiCameraStandIn;

/** The live view (ContentActivity start type 1): its preview plays, its record button starts and stops the stand-in camera's recording. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewJobTest {
    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
        // The buttons' click throttle (one tap a second per view id) is app-wide: another test's tap mustn't swallow this one's.
        ViewExKt.getLastClickTimes().clear();
    }

    @After
    public void tearDown() {
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    /** Opens the live view as the device tab does; its preview starts on prepared (its player is never told to start) and stays playing. */
    /** Points the app at the stand-in camera on {@code host} as a {@code chip} camera and waits until it is connected. */
    private static void connect(String host, ChipType chip) throws InterruptedException {
        System.setProperty(CameraHost.PROPERTY, host);
        DeviceHolder.INSTANCE.setCaseInstance(chip);
        await(() -> DeviceHolder.INSTANCE.getCaseInstance().isConnected());
    }

    private static ActivityController<ContentActivity> openPlaying() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CONTROL);
        ActivityController<ContentActivity> screen = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        await(() -> screen.get().findViewById(R.id.viewRecord) != null);
        ViewGroup preview = screen.get().findViewById(R.id.viewPlayerContainer);
        await(() -> preview.getChildCount() > 0 && ((LivePlayerView) preview.getChildAt(0)).isMediaPlaying());
        assertTrue("the preview never started", ((LivePlayerView) preview.getChildAt(0)).isMediaPlaying());
        return screen;
    }

    @Test
    public void recordButtonStartsAndStopsTheCameraRecording() throws InterruptedException {
        ActivityController<ContentActivity> screen = openPlaying();
        ContentActivity activity = screen.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentContain);
        assertTrue(shown instanceof ControlFragment);
        boolean before = camera.isRecording();

        await(() -> { activity.findViewById(R.id.viewRecord).performClick(); return true; });
        await(() -> camera.isRecording() != before);
        assertEquals(!before, camera.isRecording());
        // A lock the camera takes: its toast says the clip is locked.
        int toasts = ShadowToast.shownToastCount();
        View lock = activity.findViewById(R.id.viewVideoLock);
        await(() -> lock.isClickable() && lock.performClick());
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("The clip is locked.", ShadowToast.getTextOfLatestToast());
        // A second tap undoes it (and leaves the shared stand-in as it was for the next test).
        Thread.sleep(1100);
        await(() -> { activity.findViewById(R.id.viewRecord).performClick(); return true; });
        await(() -> camera.isRecording() == before);
        assertEquals(before, camera.isRecording());
        // The rear lens's mirror: each tap sends the other value than the camera's (it was off).
        ControlViewModel model = ((ControlFragment) shown).getViewModel();
        for (String next : new String[] {"1", "0"}) {
            model.setMirror();
            await(() -> next.equals(camera.settings().get("Camera.Menu.3118")));
            assertEquals(next, camera.settings().get("Camera.Menu.3118"));
            await(() -> next.equals(DeviceHolder.INSTANCE.getCaseInstance().getStoragePath()));
        }
        // Leave the live view as the user does: left open, its player's late stream failure would
        // dismiss and re-show the shared loading dialog in the next test, whose window manager no
        // longer holds that dialog's window ("already added to the window manager").
        screen.pause().stop().destroy();
    }

    /**
     * A JieLi camera, connected before its live view opens: the view plays and shows the idle
     * camera idle; opened while the camera records, its timer counts from the camera's record time.
     */
    @Test
    public void jieLiLiveViewTakesTheCameraState() throws Exception {
        JieLiCameraStandIn jieLi = new JieLiCameraStandIn(Files.createTempDirectory("jieli").toFile(), "127.0.0.62");
        jieLi.start(3333, 80);
        connect("127.0.0.62", ChipType.JL);
        try {
            ActivityController<ContentActivity> idle = openPlaying();
            View rec = idle.get().findViewById(R.id.textRec);
            await(() -> rec.getVisibility() == View.INVISIBLE);
            assertEquals("the idle camera is shown recording", View.INVISIBLE, rec.getVisibility());
            idle.pause().stop().destroy();
            jieLi.record(true);
            Thread.sleep(3000);
            ActivityController<ContentActivity> recording = openPlaying();
            TextView timer = recording.get().findViewById(R.id.textRec);
            await(() -> timer.getText().toString().matches("\\d\\d:\\d\\d"));
            assertTrue(timer.getText().toString(), timer.getText().toString().compareTo("00:03") >= 0);
            recording.pause().stop().destroy();
        } finally {
            jieLi.stop();
            DeviceHolder.INSTANCE.markSharedChip(ChipType.MStar);
        }
    }

    /** A recording YiZhi camera: the lock button has the camera keep the clip (a new emr file) and says "Locked". */
    @Test
    public void yiZhiLockKeepsTheClip() throws Exception {
        File root = Files.createTempDirectory("yizhi").toFile();
        YiZhiCameraStandIn yiZhi = new YiZhiCameraStandIn(root, "127.0.0.63");
        yiZhi.start(80, 5000);
        connect("127.0.0.63", ChipType.YiZhi);
        try {
            ActivityController<ContentActivity> screen = openPlaying();
            ContentActivity activity = screen.get();
            await(() -> { activity.findViewById(R.id.viewRecord).performClick(); return true; });
            await(yiZhi::isRecording);
            int toasts = ShadowToast.shownToastCount();
            View lock = activity.findViewById(R.id.viewVideoLock);
            await(() -> lock.isClickable() && lock.performClick());
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Locked", ShadowToast.getTextOfLatestToast());
            File[] kept = new File(root, "emr").listFiles();
            assertTrue("the camera kept no clip", kept != null && kept.length == 1);
            screen.pause().stop().destroy();
        } finally {
            yiZhi.stop();
            DeviceHolder.INSTANCE.markSharedChip(ChipType.MStar);
        }
    }

    /** A GK camera's Record tap: the camera records and the live view's timer shows. */
    @Test
    public void gkRecordTapShowsTheTimer() throws Exception {
        GkCameraStandIn gk = new GkCameraStandIn(Files.createTempDirectory("gk").toFile(), "127.0.0.63");
        gk.start(80);
        connect("127.0.0.63", ChipType.GK);
        try {
            ActivityController<ContentActivity> screen = openPlaying();
            TextView timer = screen.get().findViewById(R.id.textRec);
            await(() -> { screen.get().findViewById(R.id.viewRecord).performClick(); return true; });
            await(() -> timer.getText().toString().matches("\\d\\d:\\d\\d"));
            assertTrue("the camera does not record", gk.isRecording());
            screen.pause().stop().destroy();
        } finally {
            gk.stop();
        }
    }

    /** A touch on a live-view button that a scrolling parent takes over ends in a cancel: no tap, no photo. */
    @Test
    public void cancelledTouchIsNoTap() {
        PressResourceImageView button = new PressResourceImageView(RuntimeEnvironment.getApplication());
        int[] taps = {0};
        button.setOnClickListener(v -> taps[0]++);
        long t = SystemClock.uptimeMillis();
        for (int end : new int[] {MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP}) {
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, end, 5, 5, 0));
        }
        assertEquals("only the lifted touch taps", 1, taps[0]);
    }

    /** The loading dialog: the next screen's takes the place of the last screen's, and one shown right after a dismiss still times out. */
    @Test
    public void loadingDialogLeavesWithItsScreenAndTimesOut() {
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        SimpleProgressDialog.INSTANCE.showDialog(first.get(), "Loading", 30000L, false, () -> Unit.INSTANCE);
        Dialog left = ShadowDialog.getLatestDialog();
        SimpleProgressDialog.INSTANCE.showDialog(second.get(), "Loading", 30000L, false, () -> Unit.INSTANCE);
        assertFalse("the last screen's loading dialog stays up", left.isShowing());
        SimpleProgressDialog.INSTANCE.dismissDialog();
        SimpleProgressDialog.INSTANCE.showDialog(second.get(), "Loading", 30000L, false, () -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("the loading dialog never times out", SimpleProgressDialog.INSTANCE.isShowing());
        first.pause().stop().destroy();
        second.pause().stop().destroy();
    }
}
