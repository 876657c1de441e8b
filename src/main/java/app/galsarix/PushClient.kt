package app.galsarix

import android.util.Log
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

    /**
     * Written by stop() on the caller's thread and read by the reader thread.
     */
    @Volatile
    private var running = false
    private var socket: Socket? = null
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ runConnection() }, "yizhi-push").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        closeSocket()
        thread = null
    }

    private fun runConnection() {
        try {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), 3500)
            // Read timeouts only wake the loop so it can notice stop() within 15 seconds.
            s.soTimeout = 15000
            socket = s
            readMessages(s.getInputStream())
        } catch (t: Throwable) {
            // Closing the socket in stop() ends the read with an exception that is not worth
            // logging.
            if (running) Log.d(TAG, "push connection ended", t)
        } finally {
            closeSocket()
            // onClosed fires only when the connection ended without stop().
            if (running) listener.onClosed()
        }
    }

    private fun closeSocket() {
        runCatching { socket?.close() }
        socket = null
    }

    // Splits the byte stream into top-level JSON objects by tracking brace depth outside of strings.
    private fun readMessages(input: InputStream) {
        val buffer = StringBuilder()
        var depth = 0
        var inString = false
        var escaped = false
        while (running) {
            val value = try {
                input.read()
            } catch (e: SocketTimeoutException) {
                continue
            }
            if (value < 0) break
            val char = value.toChar()
            if (char == '"' && !escaped) inString = !inString
            // A backslash that is itself escaped does not escape the next character.
            escaped = char == '\\' && !escaped
            if (inString) {
                buffer.append(char)
                continue
            }
            if (char == '{') depth++
            if (depth > 0) buffer.append(char)
            if (char == '}') {
                depth--
                if (depth == 0) {
                    // An object that does not parse is dropped without notifying the listener.
                    val message = runCatching { JSONObject(buffer.toString()) }.getOrNull()
                    if (message != null) listener.onMessage(message)
                    buffer.clear()
                }
            }
        }
    }

    private companion object {
        const val TAG = "YiZhiTcp"
    }
}
