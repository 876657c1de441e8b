/*
 * Callback contract the settings presenter drives. It covers a bulk status report, a version
 * string, three option lists, per-setting confirmations, and two success or failure toasts.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import com.melvira.hdcardvr.domain.device.command.LYItem;
import com.melvira.support.mvp.MvpView;

import java.util.List;

public interface LYSetView extends MvpView {

    /**
     * Each argument is -1 when the device did not report that setting or the request failed.
     */
    void getDeviceStatus(int _w_Recording, int _w_Parking, int _w_Beep, int _w_Resolution, int _w_Duration, int _w_Exposure, int _w_ParkingTime, int _w_ParkingDuration);

    void getVersion(String deviceVersion);

    void getResolutionOptions(List<LYItem.option> mList);
    void getParkingTimeOptions(List<LYItem.option> mList);
    void getParkingDurationOptions(List<LYItem.option> mList);



    void setRecording(int recording);
    void setParking(int parking);
    void setBeep(int beep);

    void setResolution(int resolution);
    void setDuration(int duration);

    void setExposure(int exposure);
    void setDefaultToast(boolean success);
    void setFormatToast(boolean success);

    void setParkingTime(int time);
    void setParkingDuration(int duration);
}
