package app.camera.core

import sf.g0_2
import sf.z_2
import uf.a0_2
import uf.n_2

class ProgressRequestBody(
    private val requestBody: g0_2,
    private val callback: ProgressCallback
) : g0_2() {

    // Wrapping sink that reports progress; created on the first write and reused afterwards
    lateinit var bufferedSink: n_2

    override fun contentLength(): Long = requestBody.contentLength()

    override fun contentType(): z_2? = requestBody.contentType()

    override fun writeTo(sink: n_2) {
        if (!::bufferedSink.isInitialized) {
            // Only the first call builds the progress wrapper; later calls write through the same
            // one.
            bufferedSink = a0_2.c(ProgressSink(sink, contentLength(), callback))
        }
        requestBody.writeTo(bufferedSink)
        // Flush so no bytes stay held in the wrapper after writeTo returns.
        bufferedSink.flush()
    }
}
