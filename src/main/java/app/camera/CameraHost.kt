package app.camera

/**
 * The one setting for where cameras are reached. The code names each camera by its fixed address
 * (192.168.1.1, 192.168.1.254, ...); the Java system property `dashcam.camera.host` replaces that
 * address with another host, such as 127.0.0.1 where a camera stand-in runs. Without the property
 * the address the code names is used.
 */
object CameraHost {
    const val PROPERTY = "dashcam.camera.host"

    @JvmStatic
    fun of(address: String): String = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() } ?: address
}
