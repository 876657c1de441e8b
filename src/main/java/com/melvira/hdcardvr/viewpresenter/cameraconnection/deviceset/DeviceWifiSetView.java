/*
 * Declares view callbacks that take a Wi-Fi name or a string pair, plus three parameterless set
 * notifications.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.support.v4.util.Pair;

import com.melvira.support.mvp.MvpView;

public interface DeviceWifiSetView extends MvpView {
    void getLYWifi(String name);

    void getWifiSet(Pair<String, String> pair);

    void setWifi();

    void setWifi2();

    void setLYWifi();
}
