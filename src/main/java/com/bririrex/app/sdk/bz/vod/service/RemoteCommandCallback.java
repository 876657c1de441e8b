package com.bririrex.app.sdk.bz.vod.service;

/** The answer to a command sent to a 4G camera through the cloud. */
public interface RemoteCommandCallback {
    void onResponse(String result);

    void onTimeOut();

    void onError();
}
