package app.dvr

import com.google.gson.Gson

/** JSON text to a bean of the given class (Gson). */
object JsonUtils {
    private val gson = Gson()

    fun <T> fromJson(json: String?, cls: Class<T>): T = gson.fromJson(json, cls)
}
