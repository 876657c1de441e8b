/*
 * Background daemon thread that drains a DelayQueue of IOVSendMsg and sends each one as a datagram
 * to that message's address and port. After each send, or each failed send, it wakes waiters on
 * this thread object with notifyAll, which lets blocking callers re-check the queue. done() stops
 * the loop within about one second, and the thread closes its socket on exit.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.utils.VLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class IOVUdpSendThread extends Thread {
    private static final String        TAG = "IOVUdpSendThread";
    protected volatile boolean          isDone = false;
    protected volatile boolean          isRunning = false;
    protected DelayQueue<IOVSendMsg> sendQueue;
    protected DatagramSocket              socket;

    /**
     * A DatagramSocket made with no arguments binds to any free local port.
     */
    public IOVUdpSendThread (String threadName, DelayQueue<IOVSendMsg> queue) throws SocketException {
        this(threadName, queue, new DatagramSocket());
    }

    public IOVUdpSendThread (String threadName, DelayQueue<IOVSendMsg> sendQueue, DatagramSocket socket) {
        super (threadName);
        this.sendQueue = sendQueue;
        this.socket    = socket;
        setDaemon(true);
    }

    @Override
    public void run() {
        isDone = false;
        isRunning = true;
        
        try {
            // isDone is volatile, so a done() call from another thread is seen on the next pass.
            while (!isDone) {
                try {
                    // wait for msg to send
                    IOVSendMsg sendMsg = sendQueue.poll(1, TimeUnit.SECONDS);
                    if(sendMsg==null){continue;}
                    // send data
                    VLog.v(TAG, "send msg: " + sendMsg.payloadStr);
                    socket.send(createDgPacket(sendMsg));
                    // notify waiting sender
                    synchronized (this) {
                        this.notifyAll();
                    }
                    // The 50 ms pause caps sending at about 20 datagrams a second; an interrupt
                    // here also ends the thread.
                    Thread.sleep(50);           // give sometime to processor
                } catch (InterruptedException e) {
                    // An interrupt ends the thread, and finally then closes the socket.
                    isDone = true;
                    VLog.e(TAG, e);
                } catch (Exception e) {
                    // A send error drops that message only; the thread keeps draining the queue.
                    VLog.e(TAG, e);
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            }
        } finally{
            isRunning = false;
            //关闭连接
            if (socket != null){
                VLog.v(TAG, "upd send socket is closed.");
                socket.close();
            }
        }
    }

    private DatagramPacket createDgPacket(IOVSendMsg sendMsg) {
        byte[] bs = sendMsg.getPayload();
        VLog.v(TAG, "send to :" + sendMsg.dstAddr.getHostAddress() + ",port:" + sendMsg.dstPort);
        // The whole payload goes out as one datagram; dstAddr must be non-null.
        return new DatagramPacket(bs, bs.length, sendMsg.dstAddr, sendMsg.dstPort);
    }

    public void done() {
        isDone = true;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

}
