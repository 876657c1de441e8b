/*
 * An EditTextPreference retagged with the wifiPsw UI type (10).
 */
package app.preference

class WifiPasswordPreference(title: String, value: String) : EditTextPreference(title, value) {
    init {
        uiType = wifiPsw.second
    }
}
