/*
 * Background daemon thread that reads UDP datagrams from a socket and adds each one to a shared
 * queue for consumers. Each datagram is copied into a message object, queued, and then waiters on
 * this thread object are woken with notifyAll. The loop ends when done() is called or the socket
 * is closed, and the thread closes the socket on exit.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class IOVUdpReceiverThread extends Thread {
    private static final String TAG    = "IOVUdpReceiverThread";
    protected volatile boolean isDone    = false;
    protected volatile boolean isRunning = false;
    protected DatagramSocket socket;
    protected BlockingQueue<IOVAsynRspMsg> rspQueue;  //应答数据队列

    public IOVUdpReceiverThread(String threadName, BlockingQueue<IOVAsynRspMsg> rspQueue,
                                DatagramSocket socket) throws SocketException {
        super(threadName);
        this.socket = socket;
        this.rspQueue = rspQueue;
        // The 5 s timeout makes receive() return now and then, so a done() call is seen within
        // about 5 s even with no traffic.
        this.socket.setSoTimeout(5000);
        setDaemon(true);
    }

    @Override
    public void run() {
        isDone = false;
        isRunning = true;
        try {
            VLog.v(TAG, "socket is start to receive...");
            while (!isDone && !socket.isClosed()) {
                // A fresh buffer each pass; a datagram longer than 1024 bytes is cut to its first
                // 1024.
                byte[] data = new byte[1024];
                DatagramPacket receivedPacket = new DatagramPacket(data, data.length);
                try {
                    socket.receive(receivedPacket);
                    InetSocketAddress sockAddress = (InetSocketAddress) receivedPacket
                            .getSocketAddress();
                    // data received
                    IOVAsynRspMsg msg = createMsg(receivedPacket, sockAddress);
                    // If a bounded queue is full, add throws into the catch below and the datagram
                    // is lost.
                    rspQueue.add(msg);
                    VLog.v(TAG, "rspQueue size:" + rspQueue.size());

                    // notify waiting receiver
                    synchronized (this) {
                        this.notifyAll();
                    }
                    Thread.sleep(50);  // give sometime to processor
                } catch (Exception e) {
                    VLog.v(TAG, e.toString());
                }
            }
            VLog.v(TAG, "socket is stop or closed.");
        } finally {
            isRunning = false;
            //关闭连接
            if (socket != null)
                socket.close();
        }
    }

    private IOVAsynRspMsg createMsg(DatagramPacket receivedPacket,
                                    InetSocketAddress sockAddress) {
        VLog.v(TAG, "[receive data]:" +
                        new String(receivedPacket.getData(), 0, receivedPacket.getLength()));
        return new IOVUdpRspMsg(receivedPacket.getData(), receivedPacket.getLength(),
            sockAddress.getAddress(), sockAddress.getPort());
    }

    public void done() {
        isDone = true;
    }

    public boolean isRunning() {
        return this.isRunning;
    }
}
