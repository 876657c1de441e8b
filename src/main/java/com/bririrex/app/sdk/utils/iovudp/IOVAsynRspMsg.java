/*
 * Holds one received UDP datagram as a command result: its own copy of the bytes plus the sender's
 * address and port.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.transport.model.CmdResult;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

/**
 * UDP responses messages
 */
public class IOVAsynRspMsg extends CmdResult {
    public byte[]         payload;
    public int            payloadLength;
    public InetAddress    fromAddr;
    public int            fromPort;

    /**
     * Copies only the first length bytes, so the caller may reuse data afterwards; length must not
     * exceed data.length.
     */
    public IOVAsynRspMsg(byte[] data, int length, InetAddress fromAddr, int fromPort) {
        this.payload = new byte[length];
        System.arraycopy(data, 0, payload, 0, length);
        this.payloadLength = length;
        this.fromAddr = fromAddr;
        this.fromPort = fromPort;
    }

    @Override
    public String toString() {
        try {
            return new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

}
