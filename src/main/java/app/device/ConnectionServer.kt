/*
 * Runs a plain TCP listener on a fixed local port on a daemon thread, reads one request per
 * connection, passes its text to the callback and answers every connection with the same HTTP 200
 * reply. start and stop are synchronized and share a volatile running flag with the server thread.
 * stop also closes the listening socket, which ends the accept loop. A request is either a single
 * JSON line or an HTTP-style header block, plus a body sized by Content-Length.
 */
package app.device

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

/**
 * 在本机端口接收设备推送的请求，交给 onDeviceMessage 后立即返回成功。
 */
class ConnectionServer(private val onDeviceMessage: (String) -> Unit = {}) {

    // Volatile because the server thread reads it in its loop while start and stop write it from
    // other threads.
    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null

    @Synchronized
    fun start() {
        // A second start while the listener runs does not spawn another thread.
        if (running) return
        running = true
        Thread(::runServer, "gk-connection-server").apply {
            // A daemon thread does not hold the process open on exit.
            isDaemon = true
            start()
        }
    }

    @Synchronized
    fun stop() {
        running = false
        // Closing makes a blocked accept throw SocketException; runServer treats that as a normal
        // stop because running is already false.
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private fun runServer() {
        try {
            serverSocket = ServerSocket(PORT)
            while (running) {
                // Clients are served one at a time on this thread, so a slow client delays the
                // next accept until its read timeout.
                val socket = serverSocket?.accept() ?: break
                // runCatching stops one broken connection from ending the loop.
                runCatching { handleClient(socket) }
            }
        } catch (_: SocketException) {
            // Logs only when the exception did not come from stop, since stop clears running
            // before closing.
            if (running) Log.w(TAG, "socket server stopped unexpectedly")
        } catch (e: Throwable) {
            Log.w(TAG, "socket server failed", e)
        } finally {
            // Resets state however the loop ended, including a failed bind, so a later start can
            // launch a new thread.
            running = false
            runCatching { serverSocket?.close() }
            serverSocket = null
        }
    }

    private fun handleClient(socket: Socket) {
        socket.use {
            // A read timeout after 1.2 s is swallowed by the runCatching below, so the reply is
            // still written.
            socket.soTimeout = SOCKET_TIMEOUT_MS
            runCatching {
                val input = BufferedReader(InputStreamReader(socket.getInputStream()))
                val message = readRequest(input)
                // Blank requests are not forwarded; the reply is sent whether or not the read
                // succeeded.
                if (message.isNotBlank()) onDeviceMessage(message)
            }
            OutputStreamWriter(socket.getOutputStream()).use { output ->
                output.write(RESPONSE)
                output.flush()
            }
        }
    }

    private fun readRequest(input: BufferedReader): String {
        // A connection closed before any line yields "", which handleClient skips.
        val firstLine = input.readLine() ?: return ""
        // The single-line JSON form is returned as is, without reading headers or a body.
        if (firstLine.trim().startsWith("{")) return firstLine

        val raw = StringBuilder(firstLine)
        var line: String?
        var contentLength = 0
        // Collects header lines until a blank line or end of stream. If Content-Length appears
        // more than once the last one wins, and an unparsable value counts as 0.
        do {
            line = input.readLine()
            if (line == null || line.isEmpty()) break
            raw.append('\n').append(line)
            if (line.startsWith("Content-Length:", ignoreCase = true)) {
                contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        } while (true)

        if (contentLength > 0) {
            // The buffer is capped at DEFAULT_BUFFER_SIZE chars so a large declared length is not
            // allocated at once.
            val buffer = CharArray(minOf(contentLength, DEFAULT_BUFFER_SIZE))
            val body = StringBuilder()
            var remaining = contentLength
            while (remaining > 0) {
                val step = input.read(buffer, 0, minOf(remaining, buffer.size))
                if (step < 0) break
                body.append(buffer, 0, step)
                // Content-Length counts bytes but the reader yields chars, so remaining drops by
                // each chunk's UTF-8 size; for example "é" read as 1 char lowers remaining by 2.
                remaining -= utf8Length(buffer, step)
            }
            // The result is request line, headers and body joined by '\n'.
            if (body.isNotEmpty()) raw.append('\n').append(body)
        }
        return raw.toString()
    }

    // Counts UTF-8 bytes of the first count chars: 1 below U+0080, 2 below U+0800, 2 for each
    // surrogate half (4 for a pair), otherwise 3.
    private fun utf8Length(chars: CharArray, count: Int): Int {
        var bytes = 0
        for (i in 0 until count) {
            val c = chars[i].code
            bytes += when {
                c < 0x80 -> 1
                c < 0x800 -> 2
                Character.isSurrogate(chars[i]) -> 2
                else -> 3
            }
        }
        return bytes
    }

    companion object {
        private const val TAG = "GkConnectionServer"
        const val PORT = 9002
        private const val SOCKET_TIMEOUT_MS = 1_200

        /**
         * Content-Length 7 matches the 7-byte ASCII body.
         */
        private val RESPONSE = (
            "HTTP/1.1 200 OK\r\n" +
                "Connection: close\r\n" +
                "Content-Length: 7\r\n" +
                "\r\n" +
                "Success"
            )
    }
}
