/*
 * Builds the settings screen's Preference list from two sources: a device menu map of Menu entries
 * and the "preferences" array of a raw JSON resource. loadMenuItems runs the menu pass first,
 * choosing a UI type for each entry from its id and options and building it with buildItem. It
 * then appends the JSON entries that pass isCommandAvailable, built by the overridden createItem.
 * Current values come from getCmdValue, options and hints from mapMenuItems, and titles from
 * string resources or localizeValue, helpers not defined here; isVisible is a further hook that
 * gates switch and list items on stored values and available options.
 */
package app.parser

import android.content.Context
import app.dvr.capitalizeAndJoin
import app.preference.BasicPreference
import app.preference.EditTextPreference
import app.preference.ListPreference
import app.preference.MessagePreference
import app.preference.PasswordPreference
import app.preference.PreferenceLoader
import app.preference.Preference
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.SwitchPreference
import app.preference.UiTypes
import app.preference.Entry
import app.preference.WifiNamePreference
import app.preference.WifiPasswordPreference
import app.preference.WifiSetPreference
import androidx.annotation.RawRes
import org.json.JSONObject
import java.io.InputStreamReader

/**
 * version fills the fw_version summary, mapMenuItems supplies list options, hints and availability
 * for each command, and hasNewFwVersion only marks the fw_update action item.
 */
internal class SettingsMenuBuilder(
    val version: String,
    context: Context,
    mapValues: Map<String, String>,
    val mapMenuItems: Map<String, Menu>,
    val hasNewFwVersion: Boolean = false
) : PreferenceLoader(context, mapValues) {
    /**
     * Command "2005" is always visible. Switch and list items are hidden when prefValues holds no
     * value for cmd, and list items are also hidden when mapMenuItems has no entry or an entry
     * with no options; every other UI type is visible. Example: a list cmd with a stored value but
     * zero options returns false.
     */
    override fun isVisible(ui: String, cmd: String): Boolean {
        if (cmd.equals("2005")) {
            return true
        }
        if ((UiTypes.getSwitch().input.equals(ui) || UiTypes.getList().input.equals(ui))
            && !prefValues.containsKey(cmd)
        ) {
            return false
        }
        if (UiTypes.getList().input.equals(ui)) {
            val item = mapMenuItems.get(cmd) ?: return false
            if (item.getItemsArray().size == 0) {
                return false
            }
        }
        return true
    }

    override fun createItem(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject
    ): Preference {
        // Action items show the localized tips from the JSON entry; only fw_update gets the
        // "newFw" hint, and only when hasNewFwVersion was passed as true.
        if (ui.equals(UiTypes.getAction().input)) {
            val item = MessagePreference(getLocalizedTips(jsonItem), "", "")
            if (cmd.equals("fw_update") && hasNewFwVersion) {
                item.hint = "newFw"
            }
            return item
        }
        if (ui.equals(UiTypes.getHeader().input)) {
            return BasicPreference(title)
        }
        if (UiTypes.getList().input.equals(ui)) {
            val item = mapMenuItems.get(cmd)
            // Options come from the JSON entry first. Only when it yields none are they taken from
            // the mapMenuItems entry, using localized titles as labels and ids as values; if both
            // are empty the list has no options.
            var array = parseItems(jsonItem)
            if (array.isEmpty()) {
                if (item != null) {
                    val menu = item.getItemsArray().map {
                        Entry(
                            localizeValue(it.getItemTitleValue()), it.getItemIdValue()
                        )
                    }
                    array = menu.toTypedArray()
                }
            }
            return ListPreference(title, array, value)
        }
        if (UiTypes.getText().input.equals(ui)) {
            val item = Preference()
            // Text items show the firmware version passed to the constructor for fw_version, and
            // the stored command value otherwise.
            item.summary = if (cmd.equals("fw_version")) version else value
            return item
        }
        if (UiTypes.getSwitch().input.equals(ui)) {
            val item = parseOnOff(jsonItem)
            // The switch is checked when the stored value equals the first element of the pair
            // parseOnOff reads from the JSON entry.
            return SwitchPreference(item.first, item.second, value == item.first)
        }
        if (UiTypes.getSdFormat().input.equals(ui)) {
            return SdFormatPreference(title, getLocalizedTips(jsonItem), "")
        }
        if (UiTypes.getReset().input.equals(ui)) {
            return ResetPreference(title, getLocalizedTips(jsonItem), "")
        }
        if (UiTypes.getInput().input.equals(ui)) {
            val item = EditTextPreference(title, value)
            applyInputLimits(item, jsonItem)
            return item
        }
        if (UiTypes.getWifiName().input.equals(ui)) {
            val item = WifiNamePreference(title, value)
            applyInputLimits(item, jsonItem)
            return item
        }
        if (UiTypes.getWifiPsw().input.equals(ui)) {
            val item = WifiPasswordPreference(title, value)
            applyInputLimits(item, jsonItem)
            return item
        }

        if (UiTypes.getWifiSet().input.equals(ui)) {
            // cmd holds two commands joined by a colon, and each is looked up for its own current
            // value; a cmd with no colon leaves split with one element, and split[1] then throws.
            val split = cmd.split(":")
            return WifiSetPreference(
                title,
                cmd, getCmdValue(split[0]),
                getCmdValue(split[1])
            )
        }
        // Unknown UI types still produce a plain Preference rather than null.
        return Preference()
    }

    /**
     * Unlike isVisible, this checks mapMenuItems rather than prefValues and has no "2005" bypass.
     */
    // The forms this builder calls PreferenceLoader's members in.
    @JvmName("lookupStringResourceOf")
    private fun String.lookupStringResource(default: String) = lookupStringResource(this, default)
    @JvmName("withCmdAndTitleOf")
    private fun Preference.withCmdAndTitle(cmd: String, title: String) = withCmdAndTitle(this, cmd, title)

    /**
     * Example: a switch cmd missing from mapMenuItems gives false, a list cmd present with an
     * empty option array gives false, and any other UI type gives true.
     */
    fun isCommandAvailable(ui: String, cmd: String): Boolean {
        if ((UiTypes.getSwitch().input.equals(ui) || UiTypes.getList().input.equals(ui))
            && !mapMenuItems.containsKey(cmd)
        ) {
            return false
        }
        if (UiTypes.getList().input.equals(ui)) {
            val item = mapMenuItems.get(cmd) ?: return false
            if (item.getItemsArray().size == 0) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the menu-derived items first, then the JSON-derived ones. If the resource cannot be
     * read, is not valid JSON or has no "preferences" array, the result is empty even when mapMenu
     * has entries, because each of those checks returns before the menu pass runs.
     */
    fun loadMenuItems(mapMenu: Map<String, Menu>, @RawRes id: Int): List<Preference> {

        // The reader is closed in finally whether reading succeeded or not, and a failure while
        // closing is ignored.
        var reader: InputStreamReader? = null
        val jsonString = try {
            reader = context.resources.openRawResource(id).reader()
            reader.readText()
        } catch (ex: Exception) {
            return emptyList()
        } finally {
            try {
                reader?.close()
            } catch (ex: Exception) {
            }
        }
        var text = "========jsonMenu jsonText=" + jsonString.toString()
        System.out.println(text)
        val jsonMenu = try {
            JSONObject(jsonString.toString())
        } catch (ex: Exception) {
            return emptyList()
        }
        val jsonArray = jsonMenu.optJSONArray("preferences") ?: return emptyList()
        val list = mutableListOf<Preference>()

            // Item order follows the iteration order of mapMenu's key set, so an ordered map gives
            // a stable screen order.
            val keys = mapMenu.keys
            for (key in keys) {
                var ui: String = ""
                val item = mapMenu.get(key)
                // Menu-derived items get this empty JSON object, so any tips or input limits that
                // buildItem reads from it find no fields.
                val jsonMenuObj = JSONObject()
                var showStr: String = ""
                // showStr is built from the underscore-separated title only for the log line
                // below; it never reaches the built item.
                val split = item!!.getTitleValue().lowercase().split("_")
                if (split.size > 1) {
                    showStr = split.capitalizeAndJoin()
                }
                text =
                    "========mapMenu  showStr=" + showStr + " item=" + item;
                System.out.println(text)

                // The first matching rule picks the UI type. The ids SD0, FactoryReset and 4109
                // map to fixed types; then exactly two options whose ids contain on and off, or
                // failing that whose titles do, give a switch; no options give an action, one
                // option gives text, and anything else gives a list. Matching is by substring
                // ignoring case, so an id such as "none" counts as containing "on". Example: ids
                // "0" and "1" titled "Off" and "On" reach the second switch rule.
                if (item.getMenuIdValue() .equals("SD0")) {
                    for (i in 0 until jsonArray.length()) {
                        val itemObj = jsonArray.optJSONObject(i) ?: continue
                        if (itemObj.optString("cmd") .equals("SDFormat")) {
                        }
                    }
                    ui = UiTypes.getSdFormat().input
                } else if (item.getMenuIdValue() .equals("FactoryReset")) {
                    for (i in 0 until jsonArray.length()) {
                        val itemObj = jsonArray.optJSONObject(i) ?: continue
                        if (itemObj.optString("cmd") .equals("reset")) {
                        }
                    }
                    ui = UiTypes.getReset().input
                } else if (item.getMenuIdValue() .equals("4109")) {//file_pwd_set
                    ui = UiTypes.getFilePwdSet().input
                } else if (item.getItemsArray().size == 2
                    // two options whose ids read on / off are shown as a switch
                    && item.getItemsArray().any { option ->
                        option.getItemIdValue().contains("on", ignoreCase = true)
                    }
                    && item.getItemsArray().any { option ->
                        option.getItemIdValue().contains("off", ignoreCase = true)
                    }
                ) {
                    ui = UiTypes.getSwitch().input
                } else if (item.getItemsArray().size == 2
                    && item.getItemsArray().any { option ->
                        option.getItemTitleValue().contains("on", ignoreCase = true)
                    }
                    && item.getItemsArray().any { option ->
                        option.getItemTitleValue().contains("off", ignoreCase = true)
                    }
                ) {
                    ui = UiTypes.getSwitch().input
                } else if (item.getItemsArray().size==0) {
                    ui = UiTypes.getAction().input
                } else if (item.getItemsArray().size==1 ) {
                    ui = UiTypes.getText().input
                }else {
                    ui = UiTypes.getList().input
                }
                val menuId = item.getMenuIdValue()
                var title = item.getTitleValue()
                 // The title is looked up as a string resource named by the raw title, which is
                 // also passed as the default; encryptionPwd is passed through localizeValue
                 // instead.
                 title = item.getTitleValue().lookupStringResource(item.getTitleValue())
                if (item.getTitleValue() .equals("encryptionPwd")) {
                    title = localizeValue(item.getTitleValue())
                }
                // The current value is read by the menu id, which also serves as the item's cmd.
                val value = getCmdValue(menuId)
                val textMenu =
                    "========xmlMenu item=  title=" + title + " cmd=" + menuId + " ";
                System.out.println(textMenu)
                // Only the first item for a given menu id is kept, checked against the key of
                // every item already in list.
                if (list.none { it.key == menuId }) {
                    list.add(
                        buildItem(
                            ui,
                            menuId,
                            title,
                            value,
                            jsonMenuObj,item
                        ).withCmdAndTitle(menuId, title)
                    )
                }

            }


        // Second pass: JSON entries marked disable, or whose command fails isCommandAvailable, are
        // skipped. Unlike the menu pass, this loop adds items without checking list for an
        // existing key.
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.optJSONObject(i) ?: continue
            if (item.optBoolean("disable")) continue
            val ui = item.optString("ui") ?: ""
            val cmd = item.optString("cmd") ?: ""
            if (!isCommandAvailable(ui, cmd)) continue
            val strRes = item.optString("strRes") ?: ""
            // strRes is both the resource name looked up and the default passed for it.
            val title = strRes.lookupStringResource(strRes)
            val value = getCmdValue(cmd)
            val text =
                "========jsonMenu item=  title=" + title + " cmd=" + cmd + " ";
            System.out.println(text)
            list.add(
                createItem(
                    ui,
                    cmd,
                    title,
                    value,
                    item
                ).withCmdAndTitle(cmd, title)
            )
        }
        return list
    }

    fun switchToValues(switchValue: String): Pair<String, String> {
        return when {
            switchValue.contains("on", ignoreCase = true) -> {
                "1" to "0"
            }

            switchValue.contains("off", ignoreCase = true) -> {
                "1" to "0"
            }


            else -> {
                "1" to "0"
            }
        }
    }
    /**
     * Menu-driven counterpart of createItem: each branch copies needRefresh from menuList onto the
     * item it builds, and list and switch items take their options from menuList rather than from
     * JSON.
     */
    fun buildItem(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject,
        menuList: Menu
    ): Preference {
        val item = if (ui.equals(UiTypes.getFilePwdSet().input)) {
            PasswordPreference(title, cmd, "", "").apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (ui.equals(UiTypes.getAction().input)) {
            MessagePreference("", title, cmd).apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (ui.equals(UiTypes.getHeader().input)) {
            BasicPreference(title).apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getList().input.equals(ui)) {
            val listItem = mapMenuItems.get(cmd)

            // Options come from menuList itself, and only when it has none does the mapMenuItems
            // entry for cmd supply them; labels are localized titles and values are option ids.
            val options = menuList.getItemsArray().map {
                Entry(
                    localizeValue(it.getItemTitleValue()), it.getItemIdValue()
                )
            }.toTypedArray()
            var array = options
            if (array.isEmpty()) {
                if (listItem != null) {
                    val menu = listItem.getItemsArray().map {
                        Entry(
                            localizeValue(it.getItemTitleValue()), it.getItemIdValue()
                        )
                    }
                    array = menu.toTypedArray()
                }
            }
            ListPreference(title, array, value).apply {
                if (listItem != null) {
                    // The hint is the mapMenuItems entry's type value, or an empty string when the
                    // entry is missing or its type is null.
                    hint = listItem!!.getTypeValue() ?: ""
                } else {
                    hint = ""
                }
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getText().input.equals(ui)) {
            val listItem = mapMenuItems.get(cmd)
            val items = listItem?.getItemsArray()
            // Summary priority: the localized title of the only option when the mapMenuItems entry
            // has exactly one, then the firmware version for fw_version, then the stored value.
            // Example: a fw_version entry with one option shows that option's localized title, not
            // version.
            val onlyTitle = items?.takeIf {
                it.size == 1
            }
            Preference().apply {
                summary = (
                    if (onlyTitle != null) localizeValue(onlyTitle[0].getItemTitleValue())
                    else if (cmd.equals("fw_version")) version else value
                )
                System.out.println("=======summary  " + summary)
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getSwitch().input.equals(ui)) {
            // The off value is the first option id containing off in any case, and the on value is
            // the first option that is a different object. Example: ids "OFF" and "ON" with stored
            // value "ON" give the pair ("ON", "OFF") and a checked switch. If no id contains off,
            // as when only titles matched the switch rule, the pair comes from
            // switchToValues(value) instead.
            val offOption = menuList.getItemsArray().firstOrNull {
                it.getItemIdValue().contains("off", ignoreCase = true)
            }
            val onOption = menuList.getItemsArray().firstOrNull { it !== offOption }
            val switchValues = if (offOption != null && onOption != null) {
                onOption.getItemIdValue() to offOption.getItemIdValue()
            } else {
                switchToValues(value)
            }
            // The switch is on when the value equals the first of the on/off pair.
            SwitchPreference(switchValues.first, switchValues.second, value == switchValues.first).apply {
                needRefresh = menuList.getNeedRefreshValue()
            }

        } else if (UiTypes.getSdFormat().input.equals(ui)) {
            SdFormatPreference(title, getLocalizedTips(jsonItem), "").apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getReset().input.equals(ui)) {
            ResetPreference(title, getLocalizedTips(jsonItem), "").apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getInput().input.equals(ui)) {
            EditTextPreference(title, value).apply {
                applyInputLimits(this, jsonItem)
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getWifiName().input.equals(ui)) {
            WifiNamePreference(title, value).apply {
                applyInputLimits(this, jsonItem)
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getWifiPsw().input.equals(ui)) {
            WifiPasswordPreference(title, value).apply {
                applyInputLimits(this, jsonItem)
                needRefresh = menuList.getNeedRefreshValue()
            }
        } else if (UiTypes.getWifiSet().input.equals(ui)) {
            // As in createItem, cmd must contain a colon separating the two commands whose values
            // are looked up.
            val split = cmd.split(":")
            WifiSetPreference(
                title, cmd, getCmdValue(split[0]), getCmdValue(split[1])
            ).apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        }
        else {
            Preference().apply {
                needRefresh = menuList.getNeedRefreshValue()
            }
        }
        return item
    }
}
