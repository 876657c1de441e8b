package app.camera.core

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val callback: ProgressCallback
) : RequestBody() {

    // Wrapping sink that reports progress; created on the first write and reused afterwards
    lateinit var bufferedSink: BufferedSink

    override fun contentLength(): Long = requestBody.contentLength()

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun writeTo(sink: BufferedSink) {
        if (!::bufferedSink.isInitialized) {
            // Only the first call builds the progress wrapper; later calls write through the same
            // one.
            bufferedSink = ProgressSink(sink, contentLength(), callback).buffer()
        }
        requestBody.writeTo(bufferedSink)
        // Flush so no bytes stay held in the wrapper after writeTo returns.
        bufferedSink.flush()
    }
}
