/*
 * Hosts PrivacyPolicyFragment in a ContainerActivity by adding it in onCreate, and turns on
 * enableHideInputMethodWhenTouchOther.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class PrivacyPolicyActivity extends ContainerActivity {

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addFragment(PrivacyPolicyFragment.newInstance());
    enableHideInputMethodWhenTouchOther(true);
  }
}
