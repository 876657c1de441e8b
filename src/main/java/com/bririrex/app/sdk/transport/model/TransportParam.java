package com.bririrex.app.sdk.transport.model;

/** Where a quick transport connects. */
public class TransportParam {
    public String host;
    public int port;
}
