/*
 * Checks three About paths under Robolectric: the titled pages for the agreement and privacy, one
 * tap on an About row, and the help row's manual. Activities are opened through the shared
 * OpenPages helper, and tearDown ends them after each test. For the manual test, a GK camera runs
 * on a loopback address and CameraHost is pointed at it. The Wi-Fi gateway is also faked, so
 * DeviceHolder connects and learns the model before the About page is used.
 */
package com.renvofen.shhcdvcam.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.camera.CameraHost;
import app.core.AppSettings;
import casemanager.DeviceHolder;
import com.drameria.common.net.wifi.WifiTools;
import com.github.barteksc.pdfviewer.PDFView;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import player2.AboutFragment;
import com.melvira.hdcardvr.OpenPages;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.GkCameraStandIn;

/** About → the user agreement and privacy pages open the bundled page of the phone's language; the help row the camera's manual; a row's tap clicks once. */
@RunWith(RobolectricTestRunner.class)
public class AgreementPageTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    private String open(int titleRes) throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("startType", ContentActivity.TYPE_TITLED_PAGE).putExtra("title", title);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) activity.findViewById(R.id.viewWeb)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = activity.getAssets().open(asset)) {
            assertTrue(in.read() > 0);
        }
        return asset;
    }

    @Test
    public void agreementAndPrivacyPagesOpen() throws Exception {
        // The _en names follow from the language the test runs in.
        assertEquals("user_agreement_en.html", open(R.string.text_user_agreement));
        assertEquals("privacy_en.html", open(R.string.text_privacy_agreement));
    }

    /** One tap (down, up) on an About row runs its click listener once. */
    @Test
    public void aTapOnAnAboutRowClicksOnce() {
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        // 100 ms of looper time lets MainActivity add its fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AboutFragment about = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof AboutFragment) about = (AboutFragment) f;
        View row = about.requireView().findViewById(R.id.viewUserAgreement);
        // A one-element array lets the lambda change the count.
        int[] clicks = {0};
        row.setOnClickListener(v -> clicks[0]++);
        long now = SystemClock.uptimeMillis();
        // Down, then up 50 ms later at (5, 5), makes a single tap inside the row.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // A further 500 ms of looper time lets any delayed or repeated click run, so a second
        // click would raise the count to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, clicks[0]);
    }

    /** A connected camera's model shows the help row, which opens the model's manual with its pages. */
    @Test
    public void helpRowOpensTheCamerasManual() throws Exception {
        // Keeps the previous host property so finally can restore it, or clear it when there was
        // none.
        String host = System.getProperty(CameraHost.PROPERTY);
        GkCameraStandIn cam = new GkCameraStandIn(Files.createTempDirectory("gk").toFile(), "127.0.0.82");
        cam.start(80);
        System.setProperty(CameraHost.PROPERTY, "127.0.0.82");
        try {
            Application app = RuntimeEnvironment.getApplication();
            DhcpInfo dhcp = new DhcpInfo();
            // DhcpInfo holds the address with its first octet in the lowest byte, so the bytes
            // from low to high are 192, 168, 0, 1.
            dhcp.gateway = 192 | 168 << 8 | 1 << 24; // the GK camera's gateway 192.168.0.1
            shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
            WifiTools.getInstance().init(app);
            // Reports the connection as up. The loop then polls real time for up to 10 s until the
            // model name is filled in.
            DeviceHolder.INSTANCE.onConnectionChanged(app, true);
            long end = System.currentTimeMillis() + 10_000;
            while (AppSettings.getInstance().getDeviceModel().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertEquals("STANDIN", AppSettings.getInstance().getDeviceModel());

            MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
            // Clicking the aboutFragment view brings up About. Idling lets that finish before the
            // help row is looked up.
            main.findViewById(R.id.aboutFragment).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.viewHelpCenter).performClick();
            // The help row starts an intent naming the model's manual. That intent is replayed
            // into ContentActivity to render the manual.
            Intent manual = shadowOf(main).getNextStartedActivity();
            assertEquals("A2.pdf", manual.getStringExtra("pdfName"));
            PDFView pdf = pages.open(Robolectric.buildActivity(ContentActivity.class, manual)).get().findViewById(R.id.pdfView);
            end = System.currentTimeMillis() + 10_000;
            // Each round advances looper time by 100 ms and sleeps 20 ms of real time until the
            // PDF has pages, for up to 10 s.
            while (pdf.getPageCount() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertEquals(1, pdf.getPageCount());
        } finally {
            // Runs even when an assert fails, so the holder, the camera and the host property do
            // not carry into later tests.
            DeviceHolder.INSTANCE.reset();
            cam.stop();
            if (host == null) System.clearProperty(CameraHost.PROPERTY);
            else System.setProperty(CameraHost.PROPERTY, host);
        }
    }
}
