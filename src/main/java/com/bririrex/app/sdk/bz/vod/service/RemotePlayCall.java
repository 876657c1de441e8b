/*
 * Process-wide singleton holding the callbacks the host app registers for remote play, wake-up and
 * action events. actionEventCallBack forwards an event only when a listener is set and
 * SDKConstant.isSuportEvent accepts the id, so no event gets through until SDKConstant.initEvents
 * has filled the list.
 */
package com.bririrex.app.sdk.bz.vod.service;

public class RemotePlayCall {

    private RemotePlayCall(){}

    public RemoteAwakeCallBack mDidSendRemoteAwakeRequestCallBack;

    public DDPaiSDKSelectRemotePlayCallBack mDDPaiSDKSelectRemotePlayCallBack;

    public DDPaiSDKActionEventCallBack ddPaiSDKActionEventCallBack;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile RemotePlayCall instance;

    public interface RemoteAwakeCallBack {
        void onAwakeResult(boolean awake);
    }

    public static RemotePlayCall getInstance() {
        if (instance != null) {
            return instance;
        }
        // The second null check under the lock stops two threads that both saw null from creating
        // two instances.
        synchronized (RemotePlayCall.class) {
            if (instance == null) {
                instance = new RemotePlayCall();
            }
            return instance;
        }
    }

    public void actionEventCallBack(int eventId, String object) {
        if (ddPaiSDKActionEventCallBack != null && SDKConstant.isSuportEvent(eventId)) {
            ddPaiSDKActionEventCallBack.actionEventCallBack(eventId, object);
        }
    }

    public void setSelectRemotePlayCallBack(DDPaiSDKSelectRemotePlayCallBack selectRemotePlayCallBack) {
        mDDPaiSDKSelectRemotePlayCallBack = selectRemotePlayCallBack;
    }
}
