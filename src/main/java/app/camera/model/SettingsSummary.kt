package app.camera.model

/** Battery level of the camera, 0 (empty) to 3 (full). */
data class SettingsSummary(val level: Int)
