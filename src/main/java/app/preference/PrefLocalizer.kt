/*
 * Turns a preference name into its localized string resource, or returns the name unchanged if
 * there is none.
 */
package app.preference

import android.content.Context
import java.util.Locale

/**
 * Pref string localization logic.
 */
object PrefLocalizer {
    fun localize(context: Context, prefName: String): String {
        if (prefName.isEmpty()) return ""
        // For example, "Auto Off" becomes the key pref_auto_off. A resource id of 0 or a failed
        // getString returns prefName as given.
        val key = "pref_" + prefName.lowercase(Locale.getDefault()).replace(" ", "_")
        val resId = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
        return if (resId != 0)
            try { context.resources.getString(resId) } catch (e: Exception) { prefName }
        else
            prefName
    }
}
