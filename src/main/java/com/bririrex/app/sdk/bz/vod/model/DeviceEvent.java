/*
 * Stores a device event as a single code and a time, and setEventType merges status codes 0 to 3
 * and event codes 4 to 9 into one numbering.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备事件
 */
public class DeviceEvent {
    /**事件类型属性*/
    public static final int DEVICE_EVENT_STATUS_TYPE = 1;
    public static final int DEVICE_EVENT_EVENT_TYPE= 2;

    /**设备状态*/
    /**离线*/
    public static final int DEVICE_EVENT_STATUS_OFFLINE_MODE = 0;
    /**正常工作*/
    public static final int DEVICE_EVENT_STATUS_NORMAL_MODE = 1;
    /**待机*/
    public static final int DEVICE_EVENT_STATUS_STANDBY_MODE = 2;
    /**停车*/
    public static final int DEVICE_EVENT_STATUS_PARKING_MODE = 3;

    /**设备事件*/
    /**关机*/
    public static final int DEVICE_EVENT_STATUS_SHUT_DOWN = 4;
    /**碰撞*/
    public static final int DEVICE_EVENT_STATUS_PARKING_COLLISION = 5;
    /**远程连接*/
    public static final int DEVICE_EVENT_STATUS_REMOTE_LINK = 6;
    /**远程控制停车*/
    public static final int DEVICE_EVENT_STATUS_REMOTE_OPT_PARKING = 7;
    /**远程控制待机*/
    public static final int DEVICE_EVENT_STATUS_REMOTE_OPT_STANDBY = 8;
    /**远程高温*/
    public static final int DEVICE_EVENT_STATUS_REMOTE_HIGH_TEMPERATURE = 9;

    public int eventType;
    public long time;

    public void setEventType(int event, int property){
        // Any property other than the status type is treated as an event and shifted by 4
        // (shut-down minus offline): event 0 becomes 4 (shut down), 1 becomes 5 (collision), and 5
        // becomes 9 (high temperature). Status values keep their own code.
        if(property != DEVICE_EVENT_STATUS_TYPE){
            this.eventType = DEVICE_EVENT_STATUS_SHUT_DOWN - DEVICE_EVENT_STATUS_OFFLINE_MODE + event;
        } else {
            this.eventType = event;
        }
    }
}
