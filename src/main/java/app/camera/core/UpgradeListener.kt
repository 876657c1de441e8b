package app.camera.core

/** Progress of a firmware upgrade upload: bytes sent so far of the total. */
fun interface UpgradeListener {
    fun onProgress(sent: Long, total: Long)
}
