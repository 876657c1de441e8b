/*
 * Hosts one device-settings fragment chosen by the DEVICE_SET extra of the launching intent, and
 * closes on back press.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.os.Bundle;
import android.util.Log;

import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class DeviceSetActivity extends ContainerActivity {

    public static final String DEVICE_SET = "DEVICE_SET";
    private static final String TAG = "DeviceSetActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key gives "mstar", but the intent must still carry extras, since getExtras()
        // is null without any; an unmatched value adds no fragment.
        String sSetString = getIntent().getExtras().getString(DEVICE_SET, "mstar");
        Log.d(TAG, "onCreate: " + sSetString);
        if (sSetString.equals("mstar")) {
            addFragment(SetFragment.newInstance());
        } else if (sSetString.equals("lianyong")) {
            addFragment(LYSetFragment.newInstance());
        } else if (sSetString.equals("mstar2")) {
            addFragment(SetSecondFragment.newInstance());
        }

        enableHideInputMethodWhenTouchOther(true);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // finish() is called without super, so the activity closes outright.
        finish();
    }
}
