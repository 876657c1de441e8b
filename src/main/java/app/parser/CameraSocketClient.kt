/*
 * Reads text events from port 3333 of the camera host on a pooled thread. It connects with a
 * 5-second timeout and reads chunks of up to 500 bytes until the stream ends, `running` is
 * cleared, or an error occurs. Each chunk is decoded as UTF-8 on the reading thread and given to
 * the listener with code 1, in read order. `connectAsync` starts a loop. `onRelease` stops the
 * loop, drops the listener and shuts the pool down.
 */
package app.parser

import app.camera.CameraHost
import app.dvr.DvrLog
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

class CameraSocketClient(val ip: String, private var eventMessage: MessageListener?) {

    private var socket: Socket?=null
    private var inputStream: InputStream? = null

    interface MessageListener {
        fun onMessage(what: Int, message: String?)
    }

    private var outputStream: OutputStream?=null
    companion object {
        const val EOF = -1
    }

    @Volatile
    private var running = true

    /**
     * With three threads, up to three loops can run at once, and they share the socket and stream
     * fields.
     */
    private val executor = Executors.newFixedThreadPool(3)

    private fun closeStreams() {
        // Closes the current connection; the listener is kept so a later connectAsync still
        // delivers messages.
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        inputStream = null
        try {
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket = null
    }

    /**
     * Returns at once. After `onRelease` has shut the pool down, `execute` throws
     * `RejectedExecutionException`.
     */
    fun connectAsync() {
        executor.execute {
            connectLoop()
        }
    }

    private fun connectLoop() {
        running = true
        DvrLog.log("CameraEventMessage:connect")
        // Closes any socket still recorded from an earlier loop before a new one is opened.
        if (socket != null){
            try {
                socket?.close()
            }catch (e:Exception){
                e.printStackTrace()
                DvrLog.log("CameraEventMessage: socket  close")
            }
        }


        try {
            val sock = Socket()
            sock.connect(InetSocketAddress(CameraHost.of(ip), 3333), 5000)
            inputStream=sock.getInputStream()
            outputStream=sock.getOutputStream()
            val bs = ByteArray(500)
            DvrLog.log("CameraEventMessage:rev...")
            while (running && sock.isConnected){
                val length = inputStream?.read(bs) ?: EOF
                if (length != EOF){
                    // The data is handled on the reading thread, so a slow listener delays the
                    // next read.
                    handleData(bs, length)
                } else {
                    break
                }
            }
            // If `running` is still true, the stream ended by itself rather than through
            // `onRelease`.
            if (running) {
                running = false
                DvrLog.log("CameraEventMessage:break")
            }
            DvrLog.log("CameraEventMessage: done")
            socket=sock
        } catch (e: Exception) {
            e.printStackTrace()
            DvrLog.log("CameraEventMessage:Exception  $e")
        } finally {
            DvrLog.log("CameraEventMessage:clean")
            closeStreams()
        }
    }


    /**
     * Closing the input stream also closes its socket, so a blocked `read` throws and the loop
     * ends through its `catch`. `shutdown` lets running loops finish but accepts no new ones.
     */
    fun onRelease() {
        DvrLog.log("CameraEventMessage:onRelease")
        running = false
        this@CameraSocketClient.eventMessage = null
        closeStreams()
        executor.shutdown()
    }

    /**
     * Decodes only the first `size` bytes of the buffer, which is reused by the next read. A
     * listener exception is printed so the loop keeps reading.
     */
    private fun handleData(bs: ByteArray, size: Int) {
        try {
            val str = String(bs, 0, size, Charsets.UTF_8)
            DvrLog.log("CameraEventMessage: thread ${Thread.currentThread().id}")
            eventMessage?.onMessage(1, str)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
