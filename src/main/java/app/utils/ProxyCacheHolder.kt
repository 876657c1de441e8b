/*
 * Routes remote video URLs through one shared HttpProxyCacheServer so repeated plays can come from
 * a local disk cache. The server is built on first use and reused by every later call; local paths
 * and any failure fall back to the URL as given.
 */
package app.utils

import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer
import java.io.File

object ProxyCacheHolder {
    /**
     * 512 MiB, i.e. 536870912 bytes.
     */
    private const val cacheSize = 512L * 1024L * 1024L

    @Volatile
    private var proxy: HttpProxyCacheServer? = null

    private fun getVideoCacheDir(context: Context): File {
        // External cache when mounted, otherwise the internal cache directory.
        val baseDir = context.externalCacheDir ?: context.cacheDir
        return File(baseDir, "remote_video_cache")
    }

    /**
     * Double-checked locking: the volatile read skips the lock once built, and the second check
     * inside the lock stops two threads from building two servers; only the first call's context
     * is used.
     */
    private fun getProxy(context: Context): HttpProxyCacheServer {
        val current = proxy
        if (current != null) return current
        return synchronized(this) {
            // Built on the application context so the long-lived server holds no Activity.
            proxy ?: HttpProxyCacheServer.Builder(context.applicationContext)
                .cacheDirectory(getVideoCacheDir(context))
                .maxCacheSize(cacheSize)
                .build()
                .also { proxy = it }
        }
    }

    fun getProxyUrl(context: Context, url: String): String {
        // Non-http(s) paths, such as local files, pass through without the proxy.
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            return url
        }
        // Any failure building the proxy or mapping the URL logs the trace and returns the
        // original URL, so playback goes direct.
        return runCatching {
            getProxy(context).getProxyUrl(url)
        }.onFailure {
            it.printStackTrace()
        }.getOrElse { url }
    }
}
