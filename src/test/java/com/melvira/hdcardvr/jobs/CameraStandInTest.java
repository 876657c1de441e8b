package com.melvira.hdcardvr.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.OpenPages;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** The MStar and LY camera stand-ins a job test starts: stopped, and the camera address reset, after each test. */
public abstract class CameraStandInTest {
    final OpenPages pages = new OpenPages();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MStarCameraStandIn mstar;
    HiSiCameraStandIn ly;

    @After
    public void tearDown() throws Exception {
        pages.endAll();
        // A test may start only one of the two cameras, so each field can still be null here.
        if (mstar != null) mstar.stop();
        if (ly != null) ly.stop();
        // Resets the camera address so the next test does not inherit this test's port.
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    /** The phone on the camera's Wi-Fi at phoneIp, with the permissions the preview asks for. */
    static void phoneOnCameraWifi(String phoneIp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow Wi-Fi info carries only the given address; setting it on the manager makes a
        // later getConnectionInfo() on that manager return it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
