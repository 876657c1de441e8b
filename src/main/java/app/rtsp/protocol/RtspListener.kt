package app.rtsp.protocol

/** What an RtspClient reports; calls come on the client's own thread. */
interface RtspListener {
    fun response(request: RtspRequest?, method: RtspMethod?, response: RtspResponse?)

    fun requestFailed(request: RtspRequest?, method: RtspMethod?, cause: Throwable?)

    fun mediaDescriptor(request: RtspRequest?, descriptor: String?)

    fun generalError(request: RtspRequest?, throwable: Throwable?)
}
