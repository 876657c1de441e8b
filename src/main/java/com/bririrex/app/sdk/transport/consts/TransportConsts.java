package com.bririrex.app.sdk.transport.consts;

public class TransportConsts {
    /** The camera's keep-alive (push) TCP port. */
    public static final int DEFAULT_PORT = 6000;
}
