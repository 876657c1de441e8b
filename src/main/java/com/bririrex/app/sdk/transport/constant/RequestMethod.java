package com.bririrex.app.sdk.transport.constant;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** HTTP methods of a camera command, and the camera's ports and discovery payload. */
public class RequestMethod {
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int defaultMethod = GET;
    /** The camera's HTTP command and file port. */
    public static final int httpPort = 80;
    /** The UDP port the camera listens on for discovery broadcasts. */
    public static final int broadcastPort = 8085;
    /** The discovery request; the camera replies "<udpPayload>:<its ip>". */
    public static final String udpPayload = "IOV_SEARCH";
    public static final int MULTICAST_PORT = 8086;
    public static final InetAddress MULTICAST_GROUP;

    static {
        InetAddress g = null;
        try {
            g = InetAddress.getByName("239.255.0.85");
        } catch (UnknownHostException ignored) {
        }
        MULTICAST_GROUP = g;
    }
}
