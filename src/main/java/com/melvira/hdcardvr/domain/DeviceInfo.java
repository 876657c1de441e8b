/*
 * Holds a device's id, name and address and lazily builds the per-device storage, device-domain
 * and local-files objects from them. Whichever of the three getters runs first creates
 * LocalStorage from the application and id, and later callers share that instance; with a null id
 * it stays null and is handed on as null. getDeviceDomain builds its HTTP stack once and caches
 * the result, so later setIp or setLocalStorage calls do not reach an already built DeviceDomain.
 */
package com.melvira.hdcardvr.domain;

import com.melvira.hdcardvr.CameraHost;

import android.app.Application;

import com.melvira.hdcardvr.data.device.DeviceAPI;
import com.melvira.hdcardvr.data.device.LYDeviceAPI;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.localfiles.LocalFilesDomain;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    @Inject
    Application mApplication;

    private String mId;
    private String mName;
    private String mIp;

    /**
     * Created on first need; setLocalStorage can swap it, but domain objects already built keep
     * the instance they received.
     */
    private LocalStorage mLocalStorage = null;
    private DeviceDomain mDeviceDomain;
    private LocalFilesDomain mLocalFilesDomain;

    public DeviceInfo(Application application, String id, String name, String ip){
        mApplication = application;
        mId = id;
        mName = name;
        mIp = ip;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    /**
     * Returns null while mId is null; once an id is set, the next call creates and keeps the
     * storage.
     */
    public LocalStorage getLocalStorage() {
        if(mLocalStorage == null){
            if(mId != null){
                mLocalStorage = new LocalStorage(mApplication, mId);
            }
        }
        return mLocalStorage;
    }

    public void setLocalStorage(LocalStorage localStorage) {
        this.mLocalStorage = localStorage;
    }

    public DeviceDomain getDeviceDomain(){
        if(mDeviceDomain != null){
            return mDeviceDomain;
        }

        // Same lazy creation as getLocalStorage, so DeviceDomain gets the shared storage, or null
        // when there is no id.
        if(mLocalStorage == null) {
            if(mId != null){
                mLocalStorage = new LocalStorage(mApplication,mId);
            }
        }

        // One client with a 6 s connect timeout and 8 s read and write timeouts is shared by all
        // three Retrofit instances below.
        OkHttpClient okClient = new OkHttpClient();
        okClient = okClient.newBuilder()
                .connectTimeout(6000, TimeUnit.MILLISECONDS)
                .writeTimeout(8000, TimeUnit.MILLISECONDS)
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                .build();

        // Each base URL is built from a fixed host passed through CameraHost.of, not from mIp; mIp
        // reaches DeviceDomain only as a separate argument.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://" + CameraHost.of("192.72.1.1") + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okClient)
                .build();

        Retrofit ly_retrofit = new Retrofit.Builder()
                .baseUrl("http://" + CameraHost.of("192.168.1.254") + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okClient)
                .build();

        Retrofit zp_retrofit = new Retrofit.Builder()
                .baseUrl("http://" + CameraHost.of("192.168.1.1") + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okClient)
                .build();

        // The first and third hosts are both exposed through DeviceAPI, while the second uses
        // LYDeviceAPI.
        DeviceAPI deviceAPI = retrofit.create(DeviceAPI.class);
        LYDeviceAPI lyDeviceAPI = ly_retrofit.create(LYDeviceAPI.class);
        DeviceAPI zpDeviceAPI = zp_retrofit.create(DeviceAPI.class);

        mDeviceDomain = new DeviceDomain(deviceAPI,lyDeviceAPI,zpDeviceAPI,mLocalStorage,mIp);
        return mDeviceDomain;
    }

    public LocalFilesDomain getLocalFilesDomain(){
        if(mLocalStorage == null) {
            if(mId != null){
                mLocalStorage = new LocalStorage(mApplication, mId);
            }
        }

        // Built once storage exists and then cached; stays null while both the id and the storage
        // are null.
        if(mLocalFilesDomain == null){
            if(mLocalStorage != null){
                mLocalFilesDomain = new LocalFilesDomain(mLocalStorage);
            }
        }

        return mLocalFilesDomain;
    }

}
