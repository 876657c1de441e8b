package app.camera.core

/** What a shutter press did, as reported in a ShutterResult. */
enum class ShutterAction {
    ActionOneShot,
    ActionOneShotTimer,
    ActionAutoCaptureStart,
    ActionAutoCaptureStop,
    ActionVideoStart,
    ActionVideoStop
}
