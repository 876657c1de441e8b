package com.melvira.hdcardvr.cameramodule;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.manager.ActivityTracker;
import com.bririrex.app.ui.util.MemoryHelper;

import java.io.File;

import standin.camera193.CameraStandIn;

/** ModuleRig on the screens tests' own loopback address: the SDK set up, a camera stand-in bound and logged in. */
final class ScreenRig {
    static final String HOST = "127.0.0.111";

    /** The SDK as the splash leaves it before its package check (its managers, the player tracker, the memory cache). */
    static SdkManager startSdk() {
        SdkManager sdk = ModuleRig.startSdk();
        ActivityTracker.start();
        MemoryHelper.init();
        System.setProperty("dashcam.camera.host", HOST);
        return sdk;
    }

    /** The phone online: its active network reaches the internet. */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static CameraStandIn startCamera(File dir) throws Exception {
        CameraStandIn cam = new CameraStandIn(dir);
        cam.start(HOST, ModuleRig.HTTP, 8085, 16000);
        return cam;
    }

    /** The camera bound, the phone on its Wi-Fi and logged in, as the home tab leaves it before live view. */
    static CameraDevice connected(SdkManager sdk) {
        return connected(sdk, ModuleRig.bound(sdk));
    }

    static CameraDevice connected(SdkManager sdk, CameraDevice d) {
        ModuleRig.onCameraWifi(d);
        if (sdk.deviceService.login(d, 0, false) != 0) throw new AssertionError("login refused");
        return d;
    }
}
