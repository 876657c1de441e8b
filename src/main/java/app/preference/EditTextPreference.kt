/*
 * Text-input preference whose summary and display value both read back the current value string.
 * accept only asks the view delegate to refresh instead of binding this preference.
 */
package app.preference

open class EditTextPreference constructor(
    title: String, value: String
) : Preference(title, "", 0, UiTypes.input.value().toInt()) {

    override var summary: String
        set(n) {
            summaryText= n
        }
        get() {
            return value
        }

    override fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.refresh()
    }

    var value: String
    var selectedIndex=-1
    var defaultText:String=""
    private var summaryText:String=""
    override val displayValue:String
        get() {
            return this.value

        }

    init {
        this.value= value
    }
}
