/*
 * Runs UDP messaging over one multicast socket that a sending thread and a receiving thread share.
 * init opens the socket and builds both threads, start launches them and waits for the sender to
 * run, and stop lets queued sends drain before ending both threads. send queues a message and can
 * wait for the queue to empty, while recv takes the next reply. start throws unless init ran
 * first.
 */
package com.bririrex.app.sdk.utils.iovudp;

import com.bririrex.app.sdk.transport.TransportBase;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.transfer.callback.UploadCallback;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.Command;
import com.bririrex.app.sdk.transport.model.ConnInfo;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.io.IOException;
import java.net.MulticastSocket;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IOVUdpTransport extends TransportBase {

    private static final String                      TAG = "UdpTransportLayer";
    /**
     * Hop limit set only when the socket is bound to the multicast port.
     */
    private int                                      multicastTtl = 5;
    private IOVUdpReceiverThread                     receiveThread;
    private IOVUdpSendThread                         senderThread;
    private LinkedBlockingQueue<IOVAsynRspMsg> recvQueue = new LinkedBlockingQueue<IOVAsynRspMsg>();
    /**
     * Every message is due at once, and since compareTo returns 0 for all of them, the queue sets
     * no order of its own among them.
     */
    private DelayQueue<IOVSendMsg>            sendQueue = new DelayQueue<IOVSendMsg>();
    // The one queue the receive thread fills: recv() takes the replies that the discovery poll reads.
    private LinkedBlockingQueue<IOVAsynRspMsg> asynReceiveRspMsgs = recvQueue;
    private ConnInfo                                 connInfo;

    /**
     * Returns the same live queue that recv() reads, so taking from it removes replies recv()
     * would have seen.
     */
    public LinkedBlockingQueue<IOVAsynRspMsg> getasynReceiveRspMsgs() {
        return asynReceiveRspMsgs;
    }

    @Override
    public void init(ConnInfo connInfo) throws TransportException {
        this.connInfo = connInfo;
        MulticastSocket socket = null;
        try {
            // For port 0 the system picks a free port, which the else branch writes back into
            // connInfo.
            socket = new MulticastSocket(this.connInfo.port);
            if(this.connInfo.port==RequestMethod.MULTICAST_PORT){
                socket.setTimeToLive(multicastTtl);
                if (socket.getLocalPort()!= RequestMethod.MULTICAST_PORT) {
                    socket.close();
                    throw new TransportException("Unable to bind multicast socket to multicast port,"+ "port is used:" +RequestMethod.MULTICAST_PORT);
                }
                // Joining the group lets this socket receive traffic sent to the multicast
                // address.
                socket.joinGroup(RequestMethod.MULTICAST_GROUP);
            }else{
                this.connInfo.port = socket.getLocalPort();
            }
            senderThread = new IOVUdpSendThread("send thread",sendQueue,socket);
            isInited = true;
            // Both threads use this one socket, so whichever thread ends first closes it for the
            // other.
            receiveThread = new IOVUdpReceiverThread("receive thread",asynReceiveRspMsgs,socket);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            // The socket is closed on any IO failure, and the cause is kept in the
            // TransportException.
            throw new TransportException("Unable to open main socket."+e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void start() throws TransportException {
        if(!isInited){
            throw new TransportException("start() called before init(). transport layer is not initialized.");
        }
        senderThread.start();
        receiveThread.start();
        // Only the sender's start is awaited, polling every 100 ms; an interrupt cuts the wait
        // short and the transport is still marked running.
        while (!senderThread.isRunning()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        isRunning = true;
    }

    @Override
    public void stop() {
        // A second call, or a call made before start, does nothing.
        if (!isRunning) {
            return;
        }
        try {
            //发送队列中的数据处理完毕之后，再退出
            while(!sendQueue.isEmpty()){
                // Woken by the send thread's notifyAll after each datagram it sends, or after 100 ms.
                synchronized (senderThread) {
                    try {
                        senderThread.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The sender notices this within its 1 s poll.
            senderThread.done();
            if (receiveThread != null && receiveThread.isRunning()) {
                // The receiver is not waited for; when the sender exits it closes the shared
                // socket, which also ends a pending receive in the receiver.
                receiveThread.done();
            }
            // Polls every 100 ms until the sender has left its loop; an interrupt gives up the
            // wait.
            while (true) {
                if (!senderThread.isRunning()) {
                    break;
                }
                try {
                    VLog.v(TAG, "receiverThread.isRunning():,senderThread.isRunning()" +senderThread.isRunning());
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            // Cleared even if the wait was cut short, so start() throws until init() runs again.
            isRunning = false;
            isInited = false;
        }
    }

    public IOVAsynRspMsg recv() {
        try {
            // Blocks until a reply arrives; an interrupt returns null.
            return recvQueue.take();
        } catch (InterruptedException e) {

            return null;
        }
    }

    public IOVAsynRspMsg recv(long timeoutMilliseconds) {
        try {
            // e.g. recv(2000) with nothing queued returns null after about 2 s, and an interrupt
            // also returns null.
            return recvQueue.poll(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * 发送UDP数据
     */
    public void send(IOVSendMsg sendMsg, boolean isBlock) {
        // With isBlock the caller waits until the whole queue is empty, which means the sender has
        // taken every message, not that the last datagram has gone out; senderThread must already
        // exist.
        sendQueue.add(sendMsg);
        if (isBlock) {
            while(!sendQueue.isEmpty()){
                synchronized (senderThread) {
                    try {
                        senderThread.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void sendMulticast(IOVSendMsg sendMsg) {
        // Replaces the destination taken from the device, so the message goes to the group
        // instead.
        sendMsg.dstAddr = RequestMethod.MULTICAST_GROUP;
        sendMsg.dstPort = RequestMethod.MULTICAST_PORT;
        send(sendMsg,false);
    }

    public void sendMulticastBlocking(IOVSendMsg sendMsg) {
        sendMsg.dstAddr = RequestMethod.MULTICAST_GROUP;
        sendMsg.dstPort = RequestMethod.MULTICAST_PORT;
        send(sendMsg,true);
    }

    @Override
    public void download(String url, File destFile,DownloadCallback callback,boolean retryIfFailed) {
    }

    public void upload(String url, File srcFile, UploadCallback callback) {
    }

    @Override
    public ConnInfo getConInfo() {
        return null;
    }

    @Override
    public CmdResult sendSynCmd(Command cmd) {
        return null;
    }

}
