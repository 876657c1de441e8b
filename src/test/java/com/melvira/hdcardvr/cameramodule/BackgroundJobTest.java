/*
 * Runs the background download path end to end. A charging battery is announced and the boot
 * receiver is invoked to start the service. A login on the camera's Wi-Fi then makes the service
 * schedule an alarm, whose pending intent, fired by hand, starts fetching the camera's event file
 * into the service's download queue folder. The service controller and the camera are kept in
 * fields so tearDown can end them even after a failure.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.BootReceiver;
import com.bririrex.app.sdk.sync.SyncConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.camera193.CameraStandIn;

/** After boot, while the phone charges and its camera is connected, the background check fetches the camera's event files. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    private CameraStandIn camera;
    private ServiceController<BgProcessService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void bootStartsTheServiceWhoseCheckFetchesTheCamerasEventFilesWhileThePhoneCharges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkManager sdk = ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        // 4096 bytes, compared against the fetched file's length at the end.
        Files.write(new File(dir, "20240101120000_event.mp4").toPath(), new byte[4096]);
        camera = ModuleRig.startCamera(dir, CameraJobTest.CAM);
        CameraDevice d = ModuleRig.bound(sdk);
        // Super download is turned off so the check runs with the setting a download screen
        // leaves.
        sdk.deviceService.setSuperDownloadEnable(d, false); // as a download screen leaves it
        SyncConfig.bgRunning = true;
        // Sent sticky so it still reaches a receiver registered later; level 80 of scale 100 is 80
        // percent, with a charging status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // onReceive is called directly and the service it starts is only recorded, so the test
        // builds the service itself from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgProcessService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 for its single start.
        service = Robolectric.buildService(BgProcessService.class, started).create().startCommand(0, 1);
        BgProcessService bg = service.get();

        // the phone on the camera's Wi-Fi (in its scan) logs in: the service schedules its check
        ModuleRig.onCameraWifi(d);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult cam = new ScanResult();
        cam.SSID = d.ssid;
        cam.BSSID = d.bssid;
        // The scan result carries the camera's SSID and BSSID so the phone counts as on the
        // camera's Wi-Fi.
        shadowOf(wifi).setScanResults(Collections.singletonList(cam));
        // 0 is the success result of login.
        assertEquals(0, sdk.deviceService.login(d, 0, false));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ModuleRig.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // getNextScheduledAlarm removes the alarm, and send() fires its pending intent as the
        // alarm manager would at its time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send(); // the check's time comes
        File got = new File(bg.downloadQueue.dirOf(d), "20240101120000_event.mp4");
        // Waits for the full length and for the queue to stop, so the assert does not race a
        // download still running.
        ModuleRig.await(() -> got.length() == 4096 && !bg.downloadQueue.isDownloading());
        assertEquals(4096, got.length());
    }
}
