/*
 * Sends RTSP requests to a camera over one reused TCP connection and reports each outcome to a
 * listener. connect and teardown pick the host and port. send queues the request on a single
 * daemon thread, which numbers it and hands it to Transport. Transport opens a socket if none is
 * open, writes the request and parses the reply. Any failure closes the socket, so the next
 * request reconnects. close queues a disconnect and stops the thread, after which sends are
 * dropped.
 */
package app.rtsp

import app.rtsp.options.RtspOptions
import app.rtsp.protocol.RtspListener
import app.rtsp.protocol.RtspMethod
import app.rtsp.protocol.RtspRequest
import app.rtsp.protocol.RtspResponse
import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors

/**
 * A small RTSP control client for keeping a camera's stream session alive: each [connect] sends
 * OPTIONS over one kept TCP connection (opened on first use, reopened after a failure), [teardown]
 * ends the session. Requests run one at a time on the client's thread; results go to the listener.
 */
class RtspClient {
    private var options = RtspOptions()
    private var listener: RtspListener? = null
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "rtsp-client").apply { isDaemon = true } }
    /**
     * Only the executor thread touches this counter, so requests are numbered in order, starting
     * at 1.
     */
    private var cseq = 0

    /** The TCP connection to the camera. */
    val transport = Transport()

    fun setOptions(options: RtspOptions) {
        this.options = options
    }

    fun setListener(listener: RtspListener?) {
        this.listener = listener
    }

    /** Sends OPTIONS for [uri] to the host and port of [url] (554 when it names none). */
    fun connect(url: String, uri: URI) {
        // The url is parsed on the caller's thread, so a malformed one throws here instead of
        // reaching the listener.
        val target = URI(url)
        send(target.host, if (target.port > 0) target.port else DEFAULT_PORT, RtspMethod.OPTIONS, uri)
    }

    fun teardown(uri: URI) {
        send(uri.host, if (uri.port > 0) uri.port else DEFAULT_PORT, RtspMethod.TEARDOWN, uri)
    }

    fun close() {
        executor.execute { transport.disconnect() }
        executor.shutdown()
    }

    private fun send(host: String?, port: Int, method: RtspMethod, uri: URI) {
        if (executor.isShutdown) return
        executor.execute {
            val request = RtspRequest(method, uri, ++cseq, mapOf("User-Agent" to options.userAgent))
            try {
                if (host == null) throw IllegalArgumentException("no host in $uri")
                val response = transport.exchange(host, port, request, options)
                listener?.response(request, method, response)
                // A body is reported twice: once inside the response and again as the media
                // descriptor.
                if (response.body.isNotEmpty()) listener?.mediaDescriptor(request, response.body)
            } catch (e: Exception) {
                // The socket is dropped on any failure, so the next request opens a fresh
                // connection instead of reusing one whose read position is unknown.
                transport.disconnect()
                listener?.requestFailed(request, method, e)
            }
        }
    }

    class Transport {
        private var socket: Socket? = null
        private var reader: BufferedReader? = null

        internal fun exchange(host: String, port: Int, request: RtspRequest, options: RtspOptions): RtspResponse {
            // An open socket is reused as it stands. A new one gets the connect timeout and a read
            // timeout for every later read, so a silent camera ends in a SocketTimeoutException.
            val s = socket?.takeIf { it.isConnected && !it.isClosed } ?: Socket().also {
                it.connect(InetSocketAddress(host, port), options.connectTimeoutMs)
                it.soTimeout = options.readTimeoutMs
                socket = it
                reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            }
            s.getOutputStream().apply { write(request.encode().toByteArray(Charsets.UTF_8)); flush() }
            return read(reader!!)
        }

        private fun read(reader: BufferedReader): RtspResponse {
            val status = reader.readLine() ?: throw EOFException("connection closed")
            // "RTSP/1.0 200 OK" splits into the version, "200" and "OK". The limit of 3 keeps a
            // reason that contains spaces whole.
            val parts = status.split(' ', limit = 3)
            if (parts.size < 2 || !parts[0].startsWith("RTSP/")) throw IOException("not an RTSP response: $status")
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                // Lines without a colon, or starting with one, are skipped. A repeated header name
                // keeps its last value.
                if (colon > 0) headers[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
            }
            val length = headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.toIntOrNull() ?: 0
            val body = StringBuilder()
            var read = 0
            // Content-Length counts bytes but the reader yields decoded chars, so each char adds
            // its UTF-8 length: 'a' adds 1, 'é' adds 2, most others add 3, and each surrogate half
            // adds 2, which gives 4 for the pair. A missing or non-numeric length reads no body.
            while (read < length) {
                val c = reader.read()
                if (c < 0) break
                body.append(c.toChar())
                read += when {
                    c < 0x80 -> 1
                    c < 0x800 -> 2
                    Character.isSurrogate(c.toChar()) -> 2
                    else -> 3
                }
            }
            return RtspResponse(parts[1].toIntOrNull() ?: -1, parts.getOrElse(2) { "" }, headers, body.toString())
        }

        fun disconnect() {
            // Close errors are ignored, and the fields are cleared anyway, so exchange will
            // reconnect.
            runCatching { socket?.close() }
            socket = null
            reader = null
        }
    }

    companion object {
        const val DEFAULT_PORT = 554
    }
}
