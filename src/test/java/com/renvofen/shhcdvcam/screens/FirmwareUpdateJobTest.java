package com.renvofen.shhcdvcam.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import player2.SettingsFragment;
import standin.camera.MStarCameraStandIn;
import standin.app.AppServer;
import android.app.Dialog;
import java.io.File;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import android.view.ViewGroup;

/** Camera firmware update from the settings page's firmware row: the check asks the app server (stand-in), the newer version is downloaded and pushed to the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {
    private MStarCameraStandIn camera;
    private AppServer server;
    /**
     * Kept so tearDown can close the screen; it stays null when a test fails before opening it.
     */
    private ActivityController<ContentActivity> settings;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        server = new AppServer();
        // Port 0 asks for any free port, read back through port() for the property.
        server.start(0);
        System.setProperty("dashcam.app.host", "http://127.0.0.1:" + server.port());
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        if (settings != null) settings.pause().stop().destroy();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
        // The null check covers a setUp that failed before the server was made.
        if (server != null) server.stop();
        System.clearProperty("dashcam.app.host");
    }

    /**
     * Lets await take a lambda that says whether the wait is over.
     */
    private interface Check { boolean ok(); }

    private static void await(Check check) throws InterruptedException {
        // Wall-clock deadline of 40 s; the assertion fails the test on the first pass that finds
        // it passed.
        long end = System.currentTimeMillis() + 40_000;
        while (!check.ok()) {
            assertTrue("the wait timed out", System.currentTimeMillis() < end);
            // Each pass moves the main looper 100 ms forward so posted and delayed UI work runs,
            // then sleeps so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The firmware row asks first whether mobile data may be used; "yes" starts the check. */
    private static void checkFirmware(ContentActivity activity) {
        StandInCamera.clickSettingsRow(activity.findViewById(R.id.viewRecyclerView), "fw_update");
        // Confirms each showing dialog that has a confirm button; this "yes" starts the check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.viewActionConfirm) != null) d.findViewById(R.id.viewActionConfirm).performClick();
        }
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly, anywhere under v.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void firmwareCheckDownloadsAndPushesTheNewerVersion() throws Exception {
        settings = StandInCamera.openSettings();
        ContentActivity activity = settings.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentContain) instanceof SettingsFragment);
        byte[] image = "firmware V99.0.0 image".getBytes(StandardCharsets.UTF_8);
        File fwDir = new File(StandInCamera.root(), "fw");
        assertTrue(fwDir.mkdirs());
        Files.write(new File(fwDir, "V99.bin").toPath(), image);
        // BigInteger's hex drops leading zeros, so the loop pads to 32 digits; a digest whose
        // first byte is 0x0a would otherwise lose its leading 0.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(image)).toString(16);
        while (md5.length() < 32) md5 = "0" + md5;
        // The server is asked for the camera's model; a version older than the camera's (STANDIN-MSTAR-1.0) is not offered.
        String model = DeviceHolder.INSTANCE.getCaseInstance().getFileName();
        // The app is expected to ask the server for this model name, so the firmware is registered
        // under it.
        assertEquals("STANDIN", model);
        // The URL points at the camera host, which serves the image written under fw.
        server.addFirmware(model, "STANDIN-MSTAR-0.9", "http://" + StandInCamera.HOST + "/fw/V99.bin", md5);
        checkFirmware(activity);
        String latest = activity.getString(R.string.text_latest_version_now);
        View page = activity.getWindow().getDecorView();
        // Polls until the latest-version text shows anywhere in the window.
        await(() -> shows(page, latest));
        assertTrue("the older version is offered", shows(page, latest));
        // A second entry with a newer version; the next check should offer it.
        server.addFirmware(model, "V99.0.0", "http://" + StandInCamera.HOST + "/fw/V99.bin", md5);
        checkFirmware(activity);
        String[] offered = new String[1];
        await(() -> {
            // The offer dialog is found by a message naming V99.0.0; each pass keeps the last
            // matching text.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(R.id.viewDialogMsg);
                if (d.isShowing() && message != null && message.getText().toString().contains("V99.0.0")) offered[0] = message.getText().toString();
            }
            return offered[0] != null;
        });
        assertNotNull("the newer firmware is not offered", offered[0]);

        // "Update now": the firmware is fetched from its URL, checked and pushed to the camera.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Confirms "update now" on the offer dialog.
            if (d.isShowing() && d.findViewById(R.id.viewActionConfirm) != null) d.findViewById(R.id.viewActionConfirm).performClick();
        }
        File pushed = new File(StandInCamera.root(), "upload");
        // list() is null until the upload folder exists, so both checks guard the wait.
        await(() -> pushed.list() != null && pushed.list().length > 0);
        File[] received = pushed.listFiles();
        assertTrue("nothing was pushed to the camera", received != null && received.length == 1);
        String body = new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8);
        // Checked by containment, so the pushed file may carry more than the image bytes.
        assertTrue("the pushed file is not the downloaded firmware: " + body, body.contains("firmware V99.0.0 image"));
    }
}
