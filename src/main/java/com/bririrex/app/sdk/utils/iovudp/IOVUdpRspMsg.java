package com.bririrex.app.sdk.utils.iovudp;

import java.net.InetAddress;

/** A datagram received on the discovery socket. */
public class IOVUdpRspMsg extends IOVAsynRspMsg {
    public IOVUdpRspMsg(byte[] data, int length, InetAddress fromAddr, int fromPort) {
        super(data, length, fromAddr, fromPort);
    }
}
