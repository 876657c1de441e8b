package app.camera.core

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/** Forwards writes to sink and reports the bytes written so far to callback. */
class ProgressSink(
    sink: Sink,
    private val total: Long,
    private val callback: ProgressCallback
) : ForwardingSink(sink) {
    private var written = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        written += byteCount
        callback.onProgress(written, total)
    }
}
