/*
 * Exercises MainActivity's device tab in three states. With a bound camera logged in on its Wi-Fi,
 * the connect label reads enter-device and a click starts LivePlayerActivity for that device's
 * uuid. With no device at all, the label reads connect-camera and a click starts
 * CameraGuideActivityOneImg. With a bound camera that has no login, the label reads remote view,
 * and a click checks the daily quota stored in PrefsStore before going on.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.camera193.CameraStandIn;

/** The home's device tab: the bound camera by name, entered into its live view; without one, the guide. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private final OpenPages pages = new OpenPages();

    private CameraStandIn camera;

    @After
    public void tearDown() {
        pages.endAll();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theBoundCameraIsShownByNameAndEnteredIntoItsLiveView() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        camera = ModuleRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ModuleRig.bound(sdk);
        d.name = "Front camera";
        ModuleRig.onCameraWifi(d);
        // A return of 0 from login is asserted before the tab opens, so the tab is built against a
        // logged-in device.
        assertEquals(0, sdk.deviceService.login(d, 0, false));
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        TextView enter = main.findViewById(R.id.tv_jac_device_connect);
        // The label changes only after the tab learns about the connected device, so the test
        // waits for the enter-device text.
        ModuleRig.await(() -> main.getString(R.string.jac_into_device).contentEquals(enter.getText()));

        assertEquals("Front camera", ((TextView) main.findViewById(R.id.tv_jac_device_name)).getText().toString());
        enter.performClick();
        // peek leaves the intent in the queue, so the next line can still take it off and inspect
        // it.
        ModuleRig.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(d.uuid, live.getStringExtra("extra_uuid"));
    }

    @Test
    public void withoutACameraTheTabLeadsToTheGuide() throws Exception {
        ModuleRig.startSdk();
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        TextView connect = main.findViewById(R.id.tv_jac_device_connect);
        assertEquals(main.getString(R.string.update_lable_status_connect_camera), connect.getText().toString());

        connect.performClick();
        assertEquals(CameraGuideActivityOneImg.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Remote view's daily quota: 20 sessions, 40 minutes (kept in milliseconds); a day under both goes on. */
    @Test
    public void remoteViewStopsAtTheDailyQuota() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        ModuleRig.bound(sdk);
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        TextView remote = main.findViewById(R.id.tv_jac_device_connect);
        // With no Wi-Fi and no login here, the label is expected to become the remote-view text.
        ModuleRig.await(() -> main.getString(R.string.jac_into_remote_device).contentEquals(remote.getText()));
        // Stamping the last remote time with the current time makes the stored count and duration
        // count as today's, so the quota applies.
        PrefsStore.putLong("remote_last_time_taglong", System.currentTimeMillis());

        // 20 sessions with 0 ms hits the session limit. 19 sessions with 40 × 60,000 = 2,400,000
        // ms hits the time limit instead.
        assertEquals("20 sessions", "您今天的远程预览次数已达上限（20次），长时间预览易导致整车亏电，请明天再试。", remoteToast(remote, 20, 0));
        assertEquals("40 minutes", "您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。", remoteToast(remote, 19, 40 * 60_000));
        // 19 sessions and 2,340,000 ms are under both limits, so any toast that does appear must
        // not be a limit message.
        String under = remoteToast(remote, 19, 39 * 60_000);
        assertTrue(under, under == null || !under.contains("上限"));
    }

    private static String remoteToast(TextView remote, int count, int ms) {
        // Clears earlier toasts, so a null result means this click showed no toast.
        ShadowToast.reset();
        PrefsStore.put("remote_last_num_tagint", count);
        PrefsStore.put("remote_last_time_tagint", ms);
        remote.performClick();
        // Runs the queued main-thread work so that the click's toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
