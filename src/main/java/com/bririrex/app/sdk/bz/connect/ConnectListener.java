package com.bririrex.app.sdk.bz.connect;

/** Follows a connection to a camera's access point. */
public interface ConnectListener {
    /** Before connecting: isOpen when the phone is already on it; true to go on with it as is. */
    boolean onPreConn(boolean isOpen, boolean connBySelf);

    /** While waiting: true to give up. */
    boolean onConnecting();

    void onConnectResult(boolean isOpen, boolean connBySelf);

    void onException(int expCode);
}
