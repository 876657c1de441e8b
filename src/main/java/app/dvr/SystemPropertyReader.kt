package app.dvr

/** Reads a system property through android.os.SystemProperties; the default when it can't. */
object SystemPropertyReader {
    fun get(key: String, def: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String?
    } catch (e: Exception) {
        def
    }
}
