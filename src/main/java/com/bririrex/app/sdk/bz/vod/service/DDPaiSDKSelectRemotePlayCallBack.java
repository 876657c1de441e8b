package com.bririrex.app.sdk.bz.vod.service;

/** The host app's listener for the user picking a camera for remote view. */
public interface DDPaiSDKSelectRemotePlayCallBack {
    void onSelectRemotePlay(String deviceId);
}
