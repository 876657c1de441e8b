package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide key-value store over one SharedPreferences file. getInstance(context).init() binds it
 * to the application once; the static accessors read and write afterwards.
 */
object KeyValueStore {
    private const val FILE = "key_value_store"
    private var context: Context? = null
    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun getInstance(context: Context): KeyValueStore {
        this.context = context.applicationContext
        return this
    }

    fun init() {
        prefs = context?.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getInt(key: String, defValue: Int): Int = prefs?.getInt(key, defValue) ?: defValue

    @JvmStatic
    fun putInt(key: String, value: Int) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }
}
