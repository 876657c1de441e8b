package app.fourg

import java.net.URI

/**
 * The setting that points the 4G cloud calls at another server: the Java system property
 * `dashcam.cloud.host` (for example `http://127.0.0.1:8090`, where the cloud stand-in runs) takes
 * the place of the scheme and host of every cloud URL; path and query stay. Unset, the URLs the
 * code names are used.
 */
object CloudHost {
    const val PROPERTY = "dashcam.cloud.host"

    fun rewrite(url: String): String {
        val base = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: return url
        val uri = URI(url)
        return base + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
