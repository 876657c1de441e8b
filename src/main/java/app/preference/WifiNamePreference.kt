/*
 * An EditTextPreference retagged with the wifiName UI type (9).
 */
package app.preference

class WifiNamePreference(title: String, value: String): EditTextPreference(title, value) {
    init {
        uiType = wifiName.second
    }
}
