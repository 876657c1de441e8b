package app.utils

import android.content.Context
import j5.i_2
import java.io.File

object ProxyCacheHolder {
    /**
     * 512 * 1024 * 1024 = 536870912.
     */
    private const val cacheSize = 512L * 1024L * 1024L

    @Volatile
    private var proxy: i_2? = null

    private fun getVideoCacheDir(context: Context): File {
        // externalCacheDir is null when external storage is unavailable, so the internal cache is
        // used.
        val baseDir = context.externalCacheDir ?: context.cacheDir
        return File(baseDir, "remote_video_cache")
    }

    private fun getProxy(context: Context): i_2 {
        val current = proxy
        if (current != null) return current
        return synchronized(this) {
            // applicationContext keeps the shared instance from holding an Activity.
            proxy ?: i_2.b_2(context.applicationContext)
                .d(getVideoCacheDir(context))
                .i(cacheSize)
                .b()
                .also { proxy = it }
        }
    }

    fun getProxyUrl(context: Context, url: String): String {
        // Non-HTTP URLs, such as local paths, are returned unchanged.
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            return url
        }
        return runCatching {
            getProxy(context).j(url)
        }.onFailure {
            // Any failure falls back to the original URL.
            it.printStackTrace()
        }.getOrElse { url }
    }
}
