package app.camera.core

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val callback: ProgressCallback
) : RequestBody() {

    // Wrapping sink that reports progress; made anew around each sink that a write is given
    lateinit var bufferedSink: BufferedSink

    override fun contentLength(): Long = requestBody.contentLength()

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun writeTo(sink: BufferedSink) {
        // Each call wraps the sink it is given, so a second write (a retry) reaches the new sink.
        bufferedSink = ProgressSink(sink, contentLength(), callback).buffer()
        requestBody.writeTo(bufferedSink)
        // Flush so no bytes stay held in the wrapper after writeTo returns.
        bufferedSink.flush()
    }
}
