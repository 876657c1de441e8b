package app.camera.core

/** Progress of an upload: bytes sent so far of the total. */
fun interface ProgressCallback {
    fun onProgress(current: Long, total: Long)
}
