/*
 * Holds an editable Wi-Fi name and password, plus mutable length limits and an allowed character
 * set. The constructor values stay in originalName and originalPassword while name and password
 * change. Both the summary and the display value follow the current name. The uiType is wifiSetup
 * (8), not wifiSet. Accepting only refreshes the view.
 */
package app.preference

class WifiSetPreference(title: String, cmd: String, nameValue: String?, passwordValue: String?) :
    Preference(title, cmd, uiType = wifiSetup.second) {

    var name: String? = nameValue

    var password: String? = passwordValue

    var maxNameLength = 24
    var minNameLength = 3
    var maxPasswordLength = 16
    var minPasswordLength = 8
    var allowedChars = "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm_"
    var errorMessage = ""

    /**
     * Captured once at construction and never updated, so these hold the starting values after
     * edits.
     */
    val originalName = nameValue
    val originalPassword = passwordValue

    val nameOrEmpty: String get() = name ?: ""
    val passwordOrEmpty: String get() = password ?: ""

    override val displayValue: String get() = name ?: ""

    private var assignedSummary = ""

    /**
     * Reads always return the current name. Assigned text goes to assignedSummary and is not returned.
     */
    override var summary: String
        get() = name ?: ""
        set(value) { assignedSummary = value }

    override fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.refresh()
    }
}
