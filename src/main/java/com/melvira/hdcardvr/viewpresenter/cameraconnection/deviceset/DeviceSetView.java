/*
 * Declares the callbacks that a device-settings view implements, as an MvpView, to receive camera
 * setting results. Fourteen of the methods take a boolean on/off state, and four of those also
 * take a string value. Others carry plain strings, a string array or a DeviceMenu list, and
 * setFailed carries no data at all.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.support.mvp.MvpView;

import java.util.List;

public interface DeviceSetView extends MvpView{
    void getDeviceSet(String[] str);

    void setVolume(String retVal);

    void setBeep(boolean isOn);

    void setFailed();

    void getLicense(String val);

    void setsynTime(boolean isOn);

    void setExposure(String retVal);

    void setCaptureVolume(boolean isOn);

    void setGesture(boolean isOn);

    void setResolution(boolean isAudioOn, String retVal);

    void setDuration(boolean isLooping, String retVal);

    void setGsensor(boolean isOn, String retVal);
    void setLicense(boolean isOn);

    void setStorageSD(boolean isOn);

    void setDefault(boolean isOn);

    void setFCWS(boolean isOn);

    void setSAG(boolean isOn);

    void setLDWS(boolean isOn);

    void getDeviceMenu(List<DeviceMenu> list);

    void setSSLY(boolean isOn, String retVal);

    void getSetting(String menuStr,String str);


}
