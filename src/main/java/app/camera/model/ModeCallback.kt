package app.camera.model

/** Called with the result of a mode's action; kept per mode by BaseCamera. */
fun interface ModeCallback {
    fun onResult(success: Boolean)
}
