/*
 * Drives the alarm flow through real activities under Robolectric. A camera serving one recording
 * is bound and connected, and the home's alarm menu item yields an intent. Each later screen is
 * built from the intent the previous one started, and each screen's controller is paused, stopped
 * and destroyed before the next is built. The shared pages and the camera are ended after the
 * test.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.activity.JACAlarmActivity;
import com.bririrex.app.ui.activity.JACAlarmDetailActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera193.CameraStandIn;

/** The alarm icon of the home opens the camera's alarms; one opens in detail and its clip in the network player. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    /**
     * Holds the home screen opened through it so tearDown can end it; the later screens are built
     * directly and closed by the test itself.
     */
    private final OpenPages pages = new OpenPages();

    private CameraStandIn camera;

    @After
    public void tearDown() {
        pages.endAll();
        // camera stays null if the test fails before it is started, and is passed on as it is.
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void aCollisionAlarmIsListedShownAndItsClipPlayed() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        // The clip has to run past the 20 seconds idled on the player below, or the position check
        // at the end cannot hold.
        Files.write(new File(dir, "20240101120000.mp4").toPath(), ModuleRig.mp4(60_000, 1000));
        camera = ScreenRig.startCamera(dir);
        // the camera bound before, as the module reads it back at its start (the detail takes it as a cloud device)
        ModuleRig.bound(sdk);
        // The service reads the bound camera back here, so the binding above has to come first;
        // get(0) below takes that device.
        sdk.deviceService.load(RuntimeEnvironment.getApplication());
        CameraDevice d = ScreenRig.connected(sdk, sdk.deviceService.getDevices().get(0));
        ScreenRig.online();
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_mine_msg));
        // The menu item does not show the alarms itself; the intent it started is taken and used
        // to build the alarm screen.
        Intent list = shadowOf(main).getNextStartedActivity();

        ActivityController<JACAlarmActivity> lc = Robolectric.buildActivity(JACAlarmActivity.class, list).setup();
        ListView rows = ((PullToRefreshListView) lc.get().findViewById(R.id.jac_alarm_pull_refresh_list)).getRefreshableView();
        // The list carries header and footer rows, so the condition wants more items than headers
        // plus footers, that is at least one alarm row loaded.
        ModuleRig.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        // With one header the first alarm sits at adapter position 1; the same number is used as
        // its child index, which holds while the list shows from its top.
        int first = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(first), first, rows.getAdapter().getItemId(first));
        Intent detail = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(JACAlarmDetailActivity.class.getName(), detail.getComponent().getClassName());
        lc.pause().stop().destroy();

        ActivityController<JACAlarmDetailActivity> dc = Robolectric.buildActivity(JACAlarmDetailActivity.class, detail).setup();
        assertEquals("停车碰撞", ((TextView) dc.get().findViewById(R.id.tv_jac_alarm_detail_event_type)).getText().toString());
        dc.get().findViewById(R.id.rl_jac_alarm_detail_video).performClick();
        Intent play = shadowOf(dc.get()).getNextStartedActivity();
        assertEquals(NetworkPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the camera's remote path for the file, not a local copy.
        assertEquals(d.getRemotePath("20240101120000.mp4"), play.getStringExtra("extra_video_URL"));
        dc.pause().stop().destroy();

        // the clip plays; left and opened again, it plays on from where it was
        ActivityController<NetworkPlayerActivity> nc = Robolectric.buildActivity(NetworkPlayerActivity.class, play).setup();
        // The player object is read from the activity's private field to ask it for play state and
        // position.
        VideoPlayer lib = ReflectionHelpers.getField(nc.get(), "mLib");
        ModuleRig.await(lib::isPlaying);
        // Advances the main looper's clock by 20 seconds so playback moves on to about 20000 ms
        // before the pause and resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        nc.pause().resume();
        ModuleRig.await(lib::isPlaying);
        // Positions are in milliseconds: 20 seconds idled gives at least 20000 only if playback
        // resumed rather than restarted at 0.
        assertTrue("reopened where it was left", lib.getCurrentPosition() >= 20_000);
        nc.pause().stop().destroy();
    }
}
