/*
 * Describes one outgoing UDP message: the device it targets, whose address and port become the
 * default destination, and the command text sent as payload. It implements Delayed so it can sit
 * in a DelayQueue, and since getDelay returns 0, every message is due at once.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandType;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Message that is sent to a camera by the IOV framework.
 * 
 */
public class IOVSendMsg implements Delayed {

    protected int channelId = 0;  //通道号
    public InetAddress dstAddr;   //设备IP
    public int dstPort;           //设备端口
    public String payloadStr;     //sdk命令
    public CommandType sendCmd;
    public String sendCmdStr;
    public Object paramObj;
    public CameraDevice device;

    public IOVSendMsg(CameraDevice device, String portstr) {
        this.device = device;
        this.dstAddr = this.device.getAddress();
        this.dstPort = this.device.port;
    }

    public IOVSendMsg(CameraDevice device) {
        this.device = device;
        this.dstAddr = this.device.getAddress();
        this.dstPort = this.device.port;
    }

    /**
     * Encodes with the platform default charset; a null payloadStr gives an empty datagram.
     */
    public byte[] getPayload() {
        if (payloadStr != null) {
            return payloadStr.getBytes();
        } else {
            return new byte[0];
        }
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return 0;
    }

    @Override
    public int compareTo(Delayed delayed) {
        return 0;
    }
}
