/*
 * Builds the camera settings screen as a list of Preference objects. loadMenu reads a JSON layout
 * from a raw resource. It turns each camera menu (MsMenu) into a preference through
 * buildPreference, picking the widget type from the menu's title and options. It then adds the
 * enabled JSON entries that pass isShowable, built by createItem. Both builders read current
 * values through getCmdValue, which maps short commands to full menu keys with toMenuKey before
 * the inherited lookup, and mapMenuItems supplies fallback list options and decides which JSON
 * entries are shown.
 */
package app.camera

import android.content.Context
import android.util.Log
import androidx.annotation.RawRes
import app.preference.BasicPreference
import app.preference.EditTextPreference
import app.preference.Entry
import app.preference.ListPreference
import app.preference.MessagePreference
import app.preference.Preference
import app.preference.PreferenceLoader
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.SwitchPreference
import app.preference.UiTypes
import app.preference.WifiNamePreference
import app.preference.WifiPasswordPreference
import app.preference.WifiSetPreference
import com.drameria.mstarcase.R
import org.json.JSONObject
import java.io.InputStreamReader

/**
 * Extends PreferenceLoader; version becomes the summary of the fw_version text entry, and
 * mapMenuItems is keyed by command name.
 */
class CameraPreferenceFactory(
    val version: String,
    context: Context,
    mapValues: Map<String, String>,
    val mapMenuItems: Map<String, MsMenu>
) : PreferenceLoader(context, mapValues) {


    /**
     * Values are looked up under full menu keys, so a short command such as Videores is read as
     * Camera.Menu.VideoRes.
     */
    override fun getCmdValue(cmd: String): String = super.getCmdValue(toMenuKey(cmd))

    override fun isVisible(ui: String, cmd: String): Boolean {
        return if (ui == UiTypes.list.input || ui == UiTypes.switch.input) {
            // List and switch entries are visible when a value exists under either the raw command
            // or its menu key; all other ui types are always visible.
            prefValues.containsKey(cmd) || prefValues.containsKey(toMenuKey(cmd))
        } else true
    }

    override fun createItem(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        return when {
            ui == UiTypes.action.input -> {
                val tips = getLocalizedTips(jsonItem)
                MessagePreference(tips, title, cmd)
            }

            ui == UiTypes.header.input -> BasicPreference(title)

            ui == UiTypes.list.input -> {
                val menu = mapMenuItems[cmd]
                val items = parseItems(jsonItem)
                // Options parsed from the JSON item win; only when that yields none are the camera
                // menu's options used, with localized titles, and with no menu the list is empty.
                val values = items.ifEmpty { menu?.items?.map { Entry(localizeValue(it.titleValue), it.idValue) }?.toTypedArray().orEmpty()  }.map { it }.toTypedArray()
                ListPreference(title, values, value)
            }

            //文本的value不是局部化的
            ui == UiTypes.text.input -> Preference().apply {
                // Text summaries show the raw value, except fw_version, which shows the version
                // passed to the constructor.
                summary = if (cmd == "fw_version") {
                    version
                } else {
                    value
                }
            }

            ui == UiTypes.switch.input -> {
                val onOff = parseOnOff(jsonItem)
                // Starts checked only when the value equals the parsed on value exactly, case
                // included, unlike the switch built in buildPreference.
                SwitchPreference(onOff.first, onOff.second, value == onOff.first)
            }

            ui == UiTypes.sdFormat.input -> {
                val summary = getLocalizedTips(jsonItem)
                SdFormatPreference(title, summary, "")
            }

            ui == UiTypes.reset.input -> {
                val summary = getLocalizedTips(jsonItem)
                ResetPreference(title, summary, "")
            }

            ui == UiTypes.input.input -> {
                val preference = EditTextPreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            ui == UiTypes.wifiName.input -> {
                val preference = WifiNamePreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            ui == UiTypes.wifiPsw.input -> {
                val preference = WifiPasswordPreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            ui == UiTypes.wifiSet.input -> {
                // cmd must hold a colon: for "a:b" the two values come from getCmdValue("a") and
                // getCmdValue("b"), and without a colon the index 1 lookup throws.
                WifiSetPreference(title, cmd, getCmdValue(cmd.split(":")[0]), getCmdValue(cmd.split(":")[1]))
            }

            else -> Preference()
        }
    }

    /**
     * Keys that already contain a dot, and app_version, pass through unchanged. Other keys get the
     * Camera.Menu. prefix, and Videores and Imageres are recased first, so Videores becomes
     * Camera.Menu.VideoRes and Mode becomes Camera.Menu.Mode.
     */
    fun toMenuKey(key: String): String {
        var key = key
        if (!key.contains(".") && key != "app_version") {
            if (key == "Videores") {
                key = "VideoRes"
            } else if (key == "Imageres") {
                key = "ImageRes"
            }
            key = "Camera.Menu.$key"
        }
        return key
    }

    /**
     * Filters JSON entries in loadMenu: list and switch entries need a camera menu under cmd, and
     * a list also needs at least one option; other ui types always pass.
     */
    fun isShowable(ui: String, cmd: String): Boolean {
        if (ui == UiTypes.list.input || ui == UiTypes.switch.input) {
            if (!mapMenuItems.containsKey(cmd)) return false
        }
        if (ui == UiTypes.list.input) {
            val menu: MsMenu? = this@CameraPreferenceFactory.mapMenuItems[cmd]
            if (menu == null || menu.items.isEmpty()) {
                return false
            }
        }
        return  true
    }

    /**
     * Returns an empty list when the resource can't be read, isn't valid JSON or has no
     * preferences array. Menu-derived entries come first, in mapMenu's key order, followed by JSON
     * entries in array order.
     */
    fun loadMenu(mapMenu: Map<String, MsMenu>, @RawRes id: Int): List<Preference> {
        var reader: InputStreamReader? = null
        val jsonText = try {
            reader = InputStreamReader(context.resources.openRawResource(id), Charsets.UTF_8)
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            try {
                // Errors on close are swallowed so they can't replace the text already read or the
                // early return.
                reader?.close()
            } catch (e: Exception) {
            }
        }

        println("========jsonMenu jsonText=$jsonText")

        val jsonMenu = try {
            JSONObject(jsonText)
        } catch (e: Exception) {
            return emptyList()
        }

        val jsonArray = jsonMenu.optJSONArray("preferences") ?: return emptyList()
        return mapMenu.keys.map { mapMenu[it]!! }.map {
            JSONObject()
            println("========mapMenu item=$it")
            val type = if (it.title == "SD0") {
                // the lookup result is not used; the SD card entry always gets the sdFormat type
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.optJSONObject(i) ?: continue
                    item.optString("cmd") == "SDFormat"
                }
                UiTypes.sdFormat.input
            } else if (it.title == "FactoryReset") {
                // the lookup result is not used; the reset entry always gets the reset type
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.optJSONObject(i) ?: continue
                    item.optString("cmd") == "reset"
                }
                UiTypes.reset.input
            } else {
                val items = it.items
                //只有两个选项是 开/关 且关是剔除了on、off功能的Camera
                if ((items.size == 2 && items.any { it.idValue.equals("on", true) }
                            && items.any { it.idValue.equals("off", true) }) ||
                    (items.size == 1 && items.any { it.idValue.equals("off", true) })) {
                    UiTypes.switch.input
                } else if (it.items.isEmpty()) {
                    UiTypes.action.input
                } else {
                    UiTypes.list.input
                }
            }



            // The menu title serves as the command, and the selected field serves as both the
            // string resource key and its fallback text.
            val cmd = it.title
            val selected = it.selected
            val title = lookupStringResource(selected, selected)
            val value = getCmdValue(cmd)
            withCmdAndTitle(buildPreference(type, cmd, title, value, JSONObject(), it), cmd, title)
        } + (0 until jsonArray.length()).mapNotNull { jsonArray.optJSONObject(it)?.takeIf{!it.optBoolean("disable")}}.mapNotNull{
            val ui = it.optString("ui").orEmpty()
            val cmd = it.optString("cmd").orEmpty()
            //Camera是功能plus
            if (isShowable(ui, cmd)) {
                val value = getCmdValue(cmd)
                val text = it.optString("strRes").orEmpty()
                val title = lookupStringResource(text, text)
                println("========jsonMenu item=  title=$title value=$value cmd=$cmd ")
                // JSON reset and SDFormat entries are dropped, since those types come only from
                // the SD0 and FactoryReset menus above.
                if (cmd != "reset" && cmd != "SDFormat") withCmdAndTitle(createItem(ui, cmd, title, value, it), cmd, title) else null
            } else null
        }.filterNotNull()
    }

    /**
     * The text values on, off or of, in any case, map to the pair ON/OFF; anything else, including
     * an empty string, maps to 1/0.
     */
    fun switchValues(switchValue: String): Pair<String, String> {
        val (on, off) =  if (switchValue.equals("on", true) || switchValue.equals("off", true) || switchValue.equals("of", true)) {
            "ON" to "OFF"
        } else {
            "1" to "0"
        }
        return on to off
    }

    /**
     * Counterpart of createItem for camera menus: list options come from menuList rather than
     * JSON, and the format and reset text comes from app resources instead of the JSON item.
     */
    fun buildPreference(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject, menuList: MsMenu): Preference {
        return when {
            ui == UiTypes.action.input -> MessagePreference("", title, cmd)
            ui == UiTypes.header.input -> BasicPreference(title)
            ui == UiTypes.list.input -> {
                val menu = mapMenuItems[cmd]
                val items = menuList.items.map { Entry(localizeValue(it.titleValue), it.idValue) }.toTypedArray()
                // Falls back to mapMenuItems[cmd] only when menuList has no options; loadMenu
                // picks the list type only for menus that have options.
                val values = items.ifEmpty { menu?.items?.map { Entry(localizeValue(it.titleValue), it.idValue) }?.toTypedArray().orEmpty() }.map { it }.toTypedArray()
                ListPreference(title, values, value)
            }
            //文本的value不是局部化的
            ui == UiTypes.text.input -> Preference().apply {
                summary = if (cmd == "fw_version") {
                    version
                } else {
                    value
                }
                println("=======summary  $summary")
            }
            ui == UiTypes.switch.input -> {
                // For value "off" the pair is ON/OFF and the switch starts unchecked; for "1" the
                // pair is 1/0 and it starts checked.
                val onOff = switchValues(value)
                Log.d("mobile-ffmpeg", "toPreferences1: ==$title ==$value ==${onOff.first} ==${onOff.second}  ")
                // The switch starts checked when value matches the on value, ignoring case.
                SwitchPreference(onOff.first, onOff.second, value.equals(onOff.first, true))
            }
            ui == UiTypes.sdFormat.input -> {
                // These summaries are fixed resource strings, so the JSON item's tips are never
                // read here.
                val summary = context.getString(R.string.pref_tips_format)
                SdFormatPreference(title, summary, "")
            }
            ui == UiTypes.reset.input -> {
                val summary = context.getString(R.string.pref_tips_reset)
                ResetPreference(title, summary, "")
            }
            // loadMenu always passes an empty JSONObject as jsonItem to this method.
            ui == UiTypes.input.input -> {
                val preference = EditTextPreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            ui == UiTypes.wifiName.input -> {
                val preference = WifiNamePreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            ui == UiTypes.wifiPsw.input -> {
                val preference = WifiPasswordPreference(title, value)
                applyInputLimits(preference, jsonItem)
                preference
            }

            else -> Preference()
        }
    }
}
