/*
 * Event id constants, each a distinct power of two, and the list of ids that are forwarded to the
 * host app. initEvents chooses the list by AppConfig.hostAppType. Until it runs, the list is empty
 * and isSuportEvent returns false for every id.
 */
package com.bririrex.app.sdk.bz.vod.service;

import com.bririrex.app.sdk.AppConfig;

public class SDKConstant {

    private static int[] suportEvents = {

    };

    public static final int GoToBuyCamera = 0x2;

    public static final int MessageListJump = 0x4;

    public static final int CollisionMessageJump = 0x8;

    public static final int ConnectCameraSuccess = 0x10;

    /**
     * AP到station模式
     */
    public static final int APModeToStationMode = 0x20;

    public static final int StationModeToAPMode = 0x40;

    /**
     * 进入录制界面
     */
    public static final int Capture = 0x80;

    /**
     * 进入主界面
     */
    public static final int MainShow = 0x100;

    /**
     * 退出SDK
     */
    public static final int SdkExit = 0x200;

    public static void initEvents() {

        // Each call replaces the whole array. For a host type other than these two, the previous
        // list, empty at first, stays in place.
        if (AppConfig.hostAppType == AppConfig.DeviceType.Custom_ami_app) {
            suportEvents = new int[]{GoToBuyCamera, MessageListJump, ConnectCameraSuccess, APModeToStationMode, StationModeToAPMode,Capture, MainShow, SdkExit};
        } else if(AppConfig.hostAppType == AppConfig.DeviceType.Custom_suning_app){
            suportEvents = new int[]{ConnectCameraSuccess};
        }
    }

    public static boolean isSuportEvent(int eventId) {
        // Linear scan with exact equality, not a bit mask, so ids cannot be combined. For example,
        // with the second host type 0x10 matches but MainShow (0x100) does not.
        for (int suportEvent : suportEvents) {
            if (suportEvent == eventId) {
                return true;
            }
        }
        return false;
    }
}
