package com.bririrex.app.sdk.bz.vod.service;

/** The host app's listener for the module's events (ids in SDKConstant). */
public interface DDPaiSDKActionEventCallBack {
    void actionEventCallBack(int eventId, String object);
}
