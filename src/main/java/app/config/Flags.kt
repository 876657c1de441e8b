package app.config

/**
 * Build flags. IS_GOOGLE: the store build, whose album goes through the storage access framework
 * (system property dashcam.google.build, default false: MediaStore).
 */
object Flags {
    @JvmField
    val IS_GOOGLE: Boolean = System.getProperty("dashcam.google.build", "false").toBoolean()
}
