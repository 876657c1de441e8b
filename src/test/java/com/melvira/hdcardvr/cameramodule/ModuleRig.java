package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.service.PlaybackService;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.ui.widget.dialog.DialogHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.camera193.CameraStandIn;

/** Test set-up for the camera module: the SDK as the splash sets it up, the camera stand-in on this helper's loopback address. */
final class ModuleRig {
    static final String HOST = "127.0.0.22";
    static final int HTTP = 18080;

    /**
     * Robolectric gives each test a new Application; the module's singletons are pointed at it anew.
     * The camera's address is this machine's from the start (cleared by stopCamera).
     */
    static void fresh() {
        System.setProperty("dashcam.camera.host", HOST);
        VApplication.getApplication().isInited = false;
        SdkManager.getInstance().destroy();
        PrefsStore.setContext(RuntimeEnvironment.getApplication());
        // the dialogs an earlier test left shown belong to its gone screens (a later dismissCurrent closed one of them)
        try {
            Field shown = DialogHelper.class.getDeclaredField("shown");
            shown.setAccessible(true);
            ((List<?>) shown.get(null)).clear();
            // and the playback lists that an earlier test's camera left under the same key (getPlaybackFiles answers from them)
            Field lists = PlaybackService.class.getDeclaredField("lists");
            lists.setAccessible(true);
            ((Map<?, ?>) lists.get(SdkManager.getInstance().playbackService)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SdkManager startSdk() {
        fresh();
        VApplication.getApplication().initApplication(RuntimeEnvironment.getApplication());
        SdkManager sdk = SdkManager.getInstance();
        sdk.context = VApplication.getContext();
        sdk.init();
        sdk.initManagers();
        return sdk;
    }

    /** The stand-in camera serving dir (HTTP 18080, discovery on the module's port 8085). */
    static CameraStandIn startCamera(File dir) throws Exception {
        return startCamera(dir, HOST);
    }

    /** The same on another loopback address of this machine (the camera's address is pointed there). */
    static CameraStandIn startCamera(File dir, String host) throws Exception {
        System.setProperty("dashcam.camera.host", host);
        CameraStandIn cam = new CameraStandIn(dir);
        cam.start(host, HTTP, 8085, 16000);
        return cam;
    }

    static void stopCamera(CameraStandIn cam) {
        if (cam != null) cam.stop();
        System.setProperty("dashcam.camera.host", "127.0.0.1");
    }

    /** A recording as a camera writes it: ftyp, moov with its movie header (mvhd: time scale 1000, the length), then pad bytes. */
    static byte[] mp4(int millis, int pad) {
        ByteBuffer b = ByteBuffer.allocate(16 + 116 + pad);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(millis);
        return b.array();
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("cam193").toFile();
    }

    /** A camera as pairing leaves it, bound in the device service. */
    static CameraDevice bound(SdkManager sdk) {
        CameraDevice d = new CameraDevice();
        d.ssid = "cam_standin";
        d.bssid = "aa:bb:cc:dd:ee:ff";
        d.port = HTTP;
        sdk.deviceService.addDevice(d);
        return d;
    }

    /** The phone joined to the camera's access point. */
    static void onCameraWifi(CameraDevice d) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(d.ssid);
        shadowOf(info).setBSSID(d.bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 15_000);
    }

    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("the wait timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
