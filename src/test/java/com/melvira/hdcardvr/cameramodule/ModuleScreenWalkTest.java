/*
 * Walks the camera module's screens by touch, starting from the hand-off that
 * DDPaiSDK.startCameraMoudule begins, and checks with ScreenCheck that each screen reached reports
 * no faults. Every activity is built through the shared OpenPages, so tearDown can end them all.
 * The camera is stopped there as well. The first half runs with no camera bound: connect leads to
 * the guide and the device search, then the messages and the album tab's pages. The second half
 * starts the camera served by CameraStandIn, binds it, and opens the home, the live view and the
 * settings. usable draws the window and idles the main looper before asking for faults, so layout
 * and pager moves have settled.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.JACAlarmActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.manager.ActivityTracker;
import com.bririrex.app.ui.util.DDPaiSDK;
import com.bririrex.app.ui.util.MemoryHelper;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;
import com.melvira.hdcardvr.ScreenCheck;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.camera193.CameraStandIn;

/** From program B's hand-off, by touch through the module's home tabs into each screen within three touches: none shows a fault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ModuleScreenWalkTest {
    /** The live view's display-mode and warning texts, empty till the camera's state fills them: they draw nothing yet. */
    private static final List<String> FILLED_LATER = Arrays.asList(
            "AppCompatTextView tv_vertical_display_mode is covered by RelativeLayout content_lay",
            "AppCompatTextView warn_stauts_info is covered by RelativeLayout content_lay");

    /**
     * Holds every activity this test builds, so tearDown can end each one even when an assertion
     * stops the test partway.
     */
    private final OpenPages pages = new OpenPages();

    /**
     * Stays null until the second half starts the camera; ModuleRig.stopCamera accepts null, so a
     * test that fails earlier still tears down.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() {
        // The screens end before the camera stops, and stopCamera then resets the camera host
        // property for the next test in this JVM.
        pages.endAll();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void eachScreenWithinThreeTouchesOfTheHandOffIsUsable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application before the splash is built, so the screens' permission checks
        // find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears the SDK, the shown-dialog list and the playback lists an earlier test in this JVM
        // may have left, and points the camera host at ModuleRig.HOST.
        ModuleRig.fresh();
        DDPaiSDK.startCameraMoudule(app);
        // Robolectric records the activity the module start asked for instead of launching it;
        // getNextStartedActivity takes that intent, so the splash is built from exactly what the
        // hand-off sent.
        SplashActivity splash = pages.open(Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity())).get();
        // Waits until the splash has shown a toast, the sign that its start-up check has run,
        // before its window is checked.
        ModuleRig.await(() -> ShadowToast.getTextOfLatestToast() != null);
        usable(splash);
        // behind the splash's package check (it refuses program B's package): the set-up it then does, and the home it opens
        ActivityTracker.start();
        MemoryHelper.init();
        // The intent carries is_need_query_ad as the splash's own hand-on would; open asserts the
        // intent names MainActivity before building it.
        MainActivity main = usable(open(new Intent(splash, MainActivity.class).putExtra("is_need_query_ad", true), MainActivity.class));

        ScanResult ap = new ScanResult();
        ap.SSID = "standin_cam01";
        ap.BSSID = "aa:bb:cc:dd:ee:01";
        ap.capabilities = "[WPA2-PSK]";
        // A single WPA2 access point in the scan results gives the device search, two touches
        // later, something to list.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        ScreenCheck.tap(main.findViewById(R.id.tv_jac_device_connect)); // no camera yet: the guide
        Activity guide = usable(open(shadowOf(main).getNextStartedActivity(), CameraGuideActivityOneImg.class));
        ScreenCheck.tap(guide.findViewById(R.id.start_button));
        usable(open(shadowOf(guide).getNextStartedActivity(), DeviceSearchActivity.class));

        ScreenCheck.tap(main.findViewById(R.id.action_mine_msg));
        usable(open(shadowOf(main).getNextStartedActivity(), JACAlarmActivity.class));

        // The strip's first child holds the tab views: index 1 is the album tab and index 0 the
        // home tab, which the walk returns to at the end of this part.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tab_strip)).getChildAt(0);
        ScreenCheck.tap(tabs.getChildAt(1)); // the album tab and its pages
        usable(main);
        // The album's own tab strip works the same way: child 1 of its inner group is the photos
        // page.
        ScreenCheck.tap(((ViewGroup) ((ViewGroup) main.findViewById(R.id.album_custom_tab)).getChildAt(0)).getChildAt(1));
        usable(main); // its photos page
        ScreenCheck.tap(main.findViewById(R.id.custom_select_text));
        usable(main);
        // Back on the home tab, so its connect button is on screen again for the second half.
        ScreenCheck.tap(tabs.getChildAt(0));

        // a camera paired (as the search leaves it): the home opens it, its live view, its settings
        SdkManager sdk = SdkManager.getInstance();
        // Set before the camera starts, so the module looks for the camera at ScreenRig.HOST.
        System.setProperty("dashcam.camera.host", ScreenRig.HOST);
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        ScreenRig.connected(sdk);
        // A new MainActivity is opened, so the connect button is read with the camera now bound.
        MainActivity home = open(new Intent(app, MainActivity.class), MainActivity.class);
        TextView enter = home.findViewById(R.id.tv_jac_device_connect);
        // Until the home sees the camera, the button still leads to the guide, as at the first
        // tap; tapping only after the text turns to jac_into_device reaches the live view.
        ModuleRig.await(() -> home.getString(R.string.jac_into_device).contentEquals(enter.getText()));
        ScreenCheck.tap(usable(home).findViewById(R.id.tv_jac_device_connect));
        LivePlayerActivity live = open(shadowOf(home).getNextStartedActivity(), LivePlayerActivity.class);
        View wait = live.findViewById(R.id.video_loading);
        // Checking the live view while its loading view still shows would judge a screen that has
        // not yet received the stream.
        ModuleRig.await(() -> wait.getVisibility() != View.VISIBLE);
        usable(live);
        ScreenCheck.tap(live.findViewById(R.id.setting_menu));
        usable(open(shadowOf(live).getNextStartedActivity(), DeviceSettingActivity.class));
    }

    /**
     * Fails at once if the started intent names a different screen, then builds it through pages
     * so tearDown can end it.
     */
    private <T extends Activity> T open(Intent started, Class<T> screen) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return pages.open(Robolectric.buildActivity(screen, started)).get();
    }

    /**
     * The bitmap takes the decor view's size. Two draws, each after 500 ms of main-looper time,
     * let a pager that moves while drawing reach its page. The faults left after dropping
     * FILLED_LATER must be none, and the failure message carries the screen's name and a view
     * dump.
     */
    private static <T extends Activity> T usable(T screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 2; i++) { // the window's frames: a pager moves to its new page as it draws
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            root.draw(new Canvas(frame));
        }
        // Runs whatever the last draw posted, so the check sees the screen as it settles.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> faults = new ArrayList<>(ScreenCheck.faults(root));
        // removeAll drops only these exact strings; any other fault about the same two views still
        // fails the check.
        faults.removeAll(FILLED_LATER);
        assertEquals(screen.getClass().getSimpleName() + "\n" + ScreenCheck.dump(root), Collections.emptyList(), faults);
        return screen;
    }
}
