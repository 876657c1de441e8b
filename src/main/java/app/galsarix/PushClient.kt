/*
 * Keeps one TCP connection to the device's push port on a daemon thread. It splits the incoming
 * bytes into JSON objects and delivers each one to onMessage on that thread. onClosed is called
 * only when the connection ends while this client is still running and the thread is still
 * current. Calling stop closes the socket and makes any older thread drop out, and a later start
 * opens a fresh connection.
 */
package app.galsarix

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import org.json.JSONObject

class PushClient(
    private val host: String,
    private val port: Int,
    private val listener: PushListener,
) {

    interface PushListener {
        fun onMessage(message: JSONObject)
        fun onClosed()
    }

    @Volatile
    private var running = false
    private var socket: Socket? = null
    @Volatile
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        val t = Thread({ runConnection() }, "yizhi-push").apply {
            isDaemon = true
        }
        thread = t
        t.start()
    }

    /**
     * Shares the lock with runConnection, so a thread that connects after stop sees that it is
     * stale and never publishes its socket. Closing the socket also unblocks a pending read.
     */
    @Synchronized
    fun stop() {
        running = false
        thread = null
        closeSocket()
    }

    private fun runConnection() {
        val self = Thread.currentThread()
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 3500)
            // The read timeout wakes the reader every 15 s so it can check running again.
            s.soTimeout = 15000
            synchronized(this) {
                // A thread replaced by stop or a newer start discards its socket and exits.
                if (thread !== self) return
                socket = s
            }
            readMessages(s.getInputStream())
        } catch (t: Throwable) {
            if (running) Log.d(TAG, "push connection ended", t)
        } finally {
            runCatching { s.close() }
            synchronized(this) { if (socket === s) socket = null }
            // A stop, or a newer thread, suppresses onClosed, so no reconnect is scheduled.
            if (running && thread === self) listener.onClosed()
        }
    }

    private fun closeSocket() {
        runCatching { socket?.close() }
        socket = null
    }

    // Splits the byte stream into top-level JSON objects by tracking brace depth outside of strings.
    private fun readMessages(input: InputStream) {
        val buffer = ByteArrayOutputStream()
        var depth = 0
        var inString = false
        var escaped = false
        while (running && thread === Thread.currentThread()) {
            val value = try {
                input.read()
            } catch (e: SocketTimeoutException) {
                continue
            }
            if (value < 0) break
            val char = value.toChar()
            // The quote test runs before escaped is updated, so an escaped quote does not end a
            // string.
            if (char == '"' && !escaped) inString = !inString
            escaped = char == '\\' && !escaped
            if (inString) {
                buffer.write(value)
                continue
            }
            // Bytes outside any object are dropped. Multi-byte characters are buffered raw and
            // decoded as UTF-8 once the object is complete.
            if (char == '{') depth++
            if (depth > 0) buffer.write(value)
            if (char == '}') {
                depth--
                if (depth == 0) {
                    val message = runCatching { JSONObject(buffer.toString("UTF-8")) }.getOrNull()
                    if (message != null) listener.onMessage(message)
                    buffer.reset()
                }
            }
        }
    }

    private companion object {
        const val TAG = "YiZhiTcp"
    }
}
