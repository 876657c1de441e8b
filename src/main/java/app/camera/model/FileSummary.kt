package app.camera.model

/** Size and modification time of a file on the camera, with its name or path. */
data class FileSummary(val size: Long, val lastModified: Long, val name: String)
