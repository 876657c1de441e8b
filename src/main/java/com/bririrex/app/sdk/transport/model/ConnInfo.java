package com.bririrex.app.sdk.transport.model;

/** Where a transport connects. */
public class ConnInfo {
    public String ip;
    public int port;
}
