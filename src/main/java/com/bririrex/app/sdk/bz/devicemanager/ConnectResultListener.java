package com.bririrex.app.sdk.bz.devicemanager;

/**
 * Follows a network task's connection: onPreConn before (true: the network at hand will do),
 * onConnectResult after. Both do nothing unless overridden.
 */
public abstract class ConnectResultListener {
    public boolean onPreConn(boolean isNetworkAvailable, boolean isManual) { return isNetworkAvailable; }

    public void onConnectResult(boolean result, boolean isNetOK) { }
}
