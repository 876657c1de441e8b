/*
 * A preference that shows its message as its summary. Accepting it only refreshes the given view.
 */
package app.preference

class SdFormatPreference(title: String, private val msg: String, key: String) : Preference(title, key, uiType = sdFormat.second) {
    init {
        summary = msg
    }

    override fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.refresh()
    }
}
