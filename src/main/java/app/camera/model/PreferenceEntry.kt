package app.camera.model

/** A key and its value (or title) from a camera's settings or folder list. */
data class PreferenceEntry(val key: String, val value: String)
