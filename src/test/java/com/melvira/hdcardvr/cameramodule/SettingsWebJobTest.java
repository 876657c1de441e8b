/*
 * Tests that open the app's settings, about, pairing-search, web and subtitles screens directly
 * under Robolectric. Some of them log in a CameraStandIn through ScreenRig or serve files from a
 * temporary folder with ModuleServer. Each test builds its screen, waits with ModuleRig.await for
 * work that finishes after a click, and then checks either the next started intent or the state of
 * views. tearDown ends open pages, stops the server, clears dashcam.server.host and hands the
 * camera field (null when no test started one) to ModuleRig.stopCamera.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.SlideAboutActivity;
import com.bririrex.app.ui.activity.SlideSettingActivity;
import com.bririrex.app.ui.activity.SubtitlesActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.camera193.CameraStandIn;
import standin.module.ModuleServer;

/**
 * The app's settings and about screens (declared, started by no screen of the module: opened directly),
 * the pairing screen's help page (from the module's server), and the internet gate of the screens that need the network.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsWebJobTest {
    /**
     * Screens opened with pages.open are ended by endAll after each test.
     */
    private final OpenPages pages = new OpenPages();

    /**
     * Only the tests that need a logged-in camera set this; otherwise it stays null when passed to
     * ModuleRig.stopCamera.
     */
    private CameraStandIn camera;
    /**
     * Only the pairing-help test starts a server, so tearDown checks for null.
     */
    private ModuleServer server;

    @After
    public void tearDown() {
        pages.endAll();
        if (server != null) server.stop();
        // The host that the help test sets is cleared so that other tests do not resolve pages
        // against a stopped server.
        System.clearProperty("dashcam.server.host");
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void theCameraRowOfTheSettingsOpensTheConnectedCamerasSettings() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        CameraDevice d = ScreenRig.connected(sdk);
        // The current device is set here, because the camera row is expected to open that device's
        // settings, as the extra_uuid check confirms.
        sdk.deviceService.setCurrentDevice(d);
        SlideSettingActivity settings = pages.open(Robolectric.buildActivity(SlideSettingActivity.class)).get();
        settings.findViewById(R.id.camera_settting_layout).performClick();
        // The start is polled with peek, which leaves the intent for getNextStartedActivity below.
        ModuleRig.await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(DeviceSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(d.uuid, next.getStringExtra("extra_uuid"));
    }

    @Test
    public void theAdvancedPagesClearCacheRowOpensItsDialogAndAHiddenRowHidesItsSwitch() throws Exception {
        // No camera is started: the advanced page is checked with no device connected.
        ScreenRig.startSdk();
        SlideSettingActivity settings = pages.open(Robolectric.buildActivity(SlideSettingActivity.class)).get();
        settings.findViewById(R.id.app_advanced_settting_layout).performClick();
        // The advanced rows appear after the click, so the test waits until the row exists and is
        // laid out before its height means anything.
        ModuleRig.await(() -> settings.findViewById(R.id.clear_cache_ly) != null && settings.findViewById(R.id.clear_cache_ly).isLaidOut());
        View row = settings.findViewById(R.id.clear_cache_ly);
        assertTrue("the row has height to tap", row.getHeight() > 0);
        // The size text must sit inside the row itself, so a tap on the size lands on the row.
        assertSame("the size stands in the row", row, settings.findViewById(R.id.cache_size_text).getParent());
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("this build hides the collect-data row, and its switch with it", settings.findViewById(R.id.collect_data_switch).isShown());
        assertFalse("no camera has one-tap report: its row hides, and its switch with it", settings.findViewById(R.id.onekey_report_switch).isShown());
        // The spinner's parent must be the unit row, so hiding the row hides the spinner too.
        assertSame("the spinner goes with its row", settings.findViewById(R.id.setting_unit_layout), settings.findViewById(R.id.unit_spinner_model).getParent());
    }

    @Test
    public void theClearCacheDialogGoesWhenTheSettingsScreenIsLeft() throws Exception {
        ScreenRig.startSdk();
        // Built with its own controller instead of pages, because the test destroys the screen
        // while the dialog is still showing.
        ActivityController<SlideSettingActivity> c = Robolectric.buildActivity(SlideSettingActivity.class).setup();
        SlideSettingActivity settings = c.get();
        settings.findViewById(R.id.app_advanced_settting_layout).performClick();
        ModuleRig.await(() -> settings.findViewById(R.id.clear_cache_ly) != null && settings.findViewById(R.id.clear_cache_ly).isLaidOut());
        settings.findViewById(R.id.clear_cache_ly).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Walking the screen through pause, stop and destroy must close the dialog it showed.
        c.pause().stop().destroy();
        assertFalse("the screen's dialog is closed with it", ask.isShowing());
    }

    @Test
    public void theAboutScreenShowsTheAppAndCameraVersions() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        // The app version is set before the about screen is built, so the screen shows it.
        sdk.appVersion = "2.1.0";
        camera = ScreenRig.startCamera(ModuleRig.tempDir());
        ScreenRig.connected(sdk);
        SlideAboutActivity about = pages.open(Robolectric.buildActivity(SlideAboutActivity.class)).get();
        // The version follows a full-width colon "：", with no label text in the same view.
        assertEquals("：2.1.0", ((TextView) about.findViewById(R.id.app_version_text)).getText().toString());
        assertEquals("the firmware the camera told at login", "：1.0.0", ((TextView) about.findViewById(R.id.camera_version_text)).getText().toString());
    }

    @Test
    public void thePairingHelpOpensItsPageAndTheGateLetsAnOnlineScreenLoad() throws Exception {
        ScreenRig.startSdk();
        File root = ModuleRig.tempDir();
        // The help page goes at help/connect.html under the served root, the path the screen is
        // expected to request.
        new File(root, "help").mkdirs();
        Files.write(new File(root, "help/connect.html").toPath(), "<h1>Join the camera</h1>".getBytes(StandardCharsets.UTF_8));
        server = new ModuleServer(root);
        server.start("127.0.0.108", 18090);
        // The server host is given as host:port, and the help URL is expected to be built from it,
        // as the check below shows.
        System.setProperty("dashcam.server.host", "127.0.0.108:18090");
        DeviceSearchActivity search = pages.open(Robolectric.buildActivity(DeviceSearchActivity.class)).get();
        search.findViewById(R.id.device_connect_help_layout).performClick();
        // The help intent is taken right after the click without waiting.
        Intent help = shadowOf(search).getNextStartedActivity();
        WebActivity web = pages.open(Robolectric.buildActivity(WebActivity.class, help)).get();
        // AlbumJobTest.find searches the web screen's view tree for its WebView.
        WebView page = AlbumJobTest.find(web.getWindow().getDecorView(), WebView.class);
        // Robolectric's WebView does not fetch pages; getLastLoadedUrl only shows what the screen
        // asked it to load.
        assertEquals("http://127.0.0.108:18090/help/connect.html", shadowOf(page).getLastLoadedUrl());
        // The page is fetched again over HTTP to show that the server really serves that URL.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            assertEquals("<h1>Join the camera</h1>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The phone goes online before the subtitles screen opens, so its network gate lets it
        // load.
        ScreenRig.online();
        SubtitlesActivity subtitles = pages.open(Robolectric.buildActivity(SubtitlesActivity.class)).get();
        ModuleRig.await(() -> subtitles.findViewById(R.id.wait_progress).getVisibility() == View.GONE);
        assertEquals("online: the wait ends", View.GONE, subtitles.findViewById(R.id.wait_progress).getVisibility());
    }
}
