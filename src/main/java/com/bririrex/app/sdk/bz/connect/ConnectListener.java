package com.bririrex.app.sdk.bz.connect;

/**
 * Follows a connection to a camera's access point (or to the internet). Every step does nothing
 * unless overridden.
 */
public abstract class ConnectListener {
    /** Before connecting: isOpen when the network at hand will do; true to go on with it as is. */
    public boolean onPreConn(boolean isOpen, boolean connBySelf) { return isOpen; }

    /** While waiting: true to give up. */
    public boolean onConnecting() { return false; }

    public void onConnectResult(boolean isOpen, boolean connBySelf) { }

    public void onException(int expCode) { }
}
