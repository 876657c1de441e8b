package app.camera.model

/** The raw status text a camera answers. */
data class DeviceStatus(val value: String)
