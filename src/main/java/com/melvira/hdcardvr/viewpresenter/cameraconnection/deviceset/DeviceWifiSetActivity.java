/*
 * Hosts DeviceWifiSetFragment inside a ContainerActivity and turns on
 * enableHideInputMethodWhenTouchOther. Pressing back logs the event and calls finish() instead of
 * the superclass's back handling.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.os.Bundle;
import android.util.Log;

import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class DeviceWifiSetActivity extends ContainerActivity {

    private static final String TAG = "DeviceWifiSetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addFragment(DeviceWifiSetFragment.newInstance());
        enableHideInputMethodWhenTouchOther(true);
    }
    @Override
    public void onBackPressed() {
        Log.i(TAG,"onBackPressed");
        finish();
    }
}
