/*
 * Keeps a map of device records keyed by id, seeded in the constructor with one "DVR" entry.
 * Callers add, remove and look up records by id. The no-argument lookup returns that seeded entry,
 * or null once it has been removed.
 */
package com.melvira.hdcardvr.domain;

import android.app.Application;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceConnectionDomain {
    private static final String TAG = DeviceConnectionDomain.class.getSimpleName();

    @Inject
    Application mApplication;

    private HashMap<String, DeviceInfo> mDeviceInfos;

    public DeviceConnectionDomain(Application application){
        mApplication = application;
        mDeviceInfos = new HashMap<>();
        addDeviceInfo("DVR","Camera","192.72.1.1");
    }

    /**
     * A record is built on every call, but an id already present keeps its existing record, so
     * this cannot change the name or ip of a known device.
     */
    public void addDeviceInfo(String id, String name, String ip){
        DeviceInfo deviceInfo = new DeviceInfo(mApplication, id, name, ip);
        if(!mDeviceInfos.containsKey(id)){
            mDeviceInfos.put(id, deviceInfo);
        }
    }

    public void removeDeviceInfo(String id){
        if(mDeviceInfos.containsKey(id)){
            mDeviceInfos.remove(id);
        }
    }

    public DeviceInfo getDeviceInfo(String id){
        return mDeviceInfos.get(id);
    }

    public DeviceInfo getDeviceInfo(){
        return mDeviceInfos.get("DVR");
    }
}
