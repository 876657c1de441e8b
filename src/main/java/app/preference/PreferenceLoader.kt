/*
 * Turns a raw JSON resource into a list of Preference objects, and subclasses decide through
 * createItem how each entry is built. loadPreferences walks the "preferences" array, skips
 * disabled or invisible entries, resolves each title from a string resource and the value from
 * mapValues by cmd, then stamps cmd and title onto the built item. The other helpers serve
 * createItem implementations. Failure to open, read or parse the resource gives an empty list, not
 * an exception.
 */
package app.preference

import android.content.Context
import androidx.annotation.RawRes
import org.json.JSONObject
import java.io.InputStreamReader
import java.util.Locale

/**
 * Base preference loader class.
 *
 * Loads preference items from JSON resources via [loadPreferences].
 */
abstract class PreferenceLoader(val context: Context,
                                open val mapValues: Map<String, String>) {

    fun loadPreferences(@RawRes id: Int) : List<Preference> {
        // Each of the three stages (open, read, parse) returns an empty list on any exception, and
        // the reader is closed either way.
        val inputStream = try { context.resources.openRawResource(id) } catch (e: Exception) { return emptyList() }
        val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
        val jsonStr = try { inputStreamReader.readText() } catch (e: Exception) { return emptyList() }
        finally { try { inputStreamReader.close() } catch (e: Exception) {} }
        val jsonObj = try { JSONObject(jsonStr) } catch (e: Exception) { return emptyList() }

        // A missing or non-array "preferences" field also gives an empty list.
        val prefs = jsonObj.optJSONArray("preferences") ?: return emptyList()
        val ret = ArrayList<Preference>()

        val count = prefs.length()
        for (i in 0 until count) {
            // Elements that are not objects are skipped, as are entries with "disable": true.
            val item = prefs.optJSONObject(i) ?: continue
            if (item.optBoolean("disable")) continue
            val ui = item.optString("ui") ?: ""
            val cmd = item.optString("cmd") ?: ""
            val title = resolveStringRes(item.optString("strRes") ?: "")
            val value = getCmdValue(cmd)
            // Visibility is checked only after the title and value are resolved, so those lookups
            // still run for hidden entries.
            if (!isVisible(ui, cmd)) continue
            val newItem = createItem(ui, cmd, title, value, item)
            // This runs after createItem, so the key and title set here replace any that
            // createItem set.
            val prefItem = withCmdAndTitle(newItem, cmd, title)
            ret.add(prefItem)
        }
        return ret
    }

    /**
     * Uses key as the resource name verbatim. An unresolved key is returned as is.
     */
    fun resolveStringRes(key: String) : String {
        if (key.isEmpty()) return ""
        val resId = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
        return if (resId != 0)
            try { context.resources.getString(resId) } catch (e: Exception) { key } else key
    }

    open fun isVisible(ui: String, cmd: String) : Boolean = true

    abstract fun createItem(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject) : Preference

    open fun getCmdValue(cmd: String) = mapValues[cmd] ?: ""

    fun lookupPrefString(key: String) : String {
        if (key.isEmpty()) return ""
        // Adds the pref_ prefix and lowercases, but unlike PrefLocalizer it keeps spaces instead
        // of turning them into underscores.
        val resId = context.resources.getIdentifier("pref_${key.lowercase(Locale.getDefault())}", "string", context.applicationContext.packageName)
        return if (resId != 0)
            try { context.resources.getString(resId) } catch (e: Exception) { key } else key

    }

    fun lookupStringResource(key: String?, default: String) : String {
        // A null or empty key returns "" rather than default. Otherwise "Low Power" is looked up
        // as low_power.
        if (key == null || key.isEmpty()) return ""
        val resId = context.resources.getIdentifier(key.replace(" ", "_").lowercase(), "string", context.applicationContext.packageName)
        return if (resId != 0)
            try { context.resources.getString(resId) } catch (e: Exception) { default } else default

    }

    /**
     * The default is empty, so an unresolved tips key also yields "".
     */
    fun getLocalizedTips(jsonItem: JSONObject) : String = if (jsonItem.has("tips")) lookupStringResource(jsonItem.optString("tips"), "") else ""

    fun localizeValue(value: String) : String = PrefLocalizer.localize(context, value)

    /** The menu values under the name the builders read them by. */
    val prefValues: Map<String, String> get() = mapValues

    fun applyInputRule(pref: EditTextPreference, jsonItem: JSONObject) = applyInputLimits(pref, jsonItem)

    fun applyInputLimits(pref: EditTextPreference, jsonItem: JSONObject) {
        // A non-empty "digits" goes into defaultText and a nonzero "maxLength" into selectedIndex.
        // Absent keys leave pref untouched.
        if (jsonItem.has("digits")) {
            val digits = jsonItem.optString("digits") ?: return
            if (digits.isNotEmpty()) pref.defaultText = digits
        }
        if (jsonItem.has("maxLength")) {
            val maxLength = jsonItem.optInt("maxLength", 0)
            if (maxLength != 0) pref.selectedIndex = maxLength
        }
    }

    fun parseItems(jsonItem: JSONObject) : Array<Entry> {
        if (!jsonItem.has("items")) return emptyArray<Entry>()

        val items = jsonItem.optJSONArray("items")
        val count = items.length()
        val params = arrayOfNulls<Entry>(count)
        for (i in 0 until count) {
            val item = items.optJSONObject(i)
            // The value is "key", or the index when key is absent or empty. For example,
            // {"value":"Low"} at index 2 gives Entry("Low", "2").
            val value = (if (item.has("key")) item.optString("key") else null) ?: i.toString()
            val entryValue = if (value.isEmpty()) i.toString() else value
            val title = item.optString("value") ?: ""
            // Localize the title through its strRes key, falling back to the plain value
            val entryTitle = if (item.has("strRes")) {
                lookupStringResource(item.optString("strRes"), title)
            }
            else
                title
            params[i] = Entry(entryTitle, entryValue)
        }

        // The loop fills every slot, so the nullable array holds no nulls when it is cast.
        return params as Array<Entry>
    }

    fun parseOnOff(jsonItem: JSONObject) : Pair<String, String> {
        // The defaults "1"/"0" match SwitchPreference's default onValue and offValue.
        val on = if (jsonItem.has("ON")) jsonItem.optString("ON") else "1"
        val off = if (jsonItem.has("OFF")) jsonItem.optString("OFF") else "0"
        return on to off
    }

    open fun withCmdAndTitle(pref: Preference, cmd: String, title: String) : Preference {
        pref.key = cmd
        pref.title = title
        return pref
    }
}
