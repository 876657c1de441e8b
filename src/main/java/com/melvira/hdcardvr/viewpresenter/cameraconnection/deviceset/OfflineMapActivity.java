/*
 * Screen that hosts a single OfflineMapFragment through ContainerActivity. The fragment is added
 * in onCreate after the base setup, and the input method is hidden when the user touches outside
 * it.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.os.Bundle;

import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class OfflineMapActivity extends ContainerActivity {
    private static final String TAG = "OfflineMapActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment(OfflineMapFragment.newInstance());
        enableHideInputMethodWhenTouchOther(true);
    }
}
