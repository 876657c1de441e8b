package com.bririrex.app.ui.util;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.bririrex.app.VApplication;

public class UiHelper {

    /**
     * Phones whose Wi-Fi switches away from a network without internet (WLAN+ on Huawei and
     * Honor) drop the camera's access point; the user is asked to turn that off.
     */
    public static boolean needCloseWlanTip() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return maker.contains("huawei") || maker.contains("honor");
    }

    public static void openWlanSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VApplication.getContext().startActivity(intent);
    }
}
