/*
 * A boolean preference flipped on accept, which displays onValue or offValue. accept saves the
 * state before flipping, so restore returns to the pre-toggle value and notifies.
 */
package app.preference

class SwitchPreference(private val onValue: String = "1", private val offValue: String = "0", private var isChecked: Boolean) 
    : Preference(uiType = switch.second) {

    private var savedChecked = isChecked

    var checked: Boolean
        get() = isChecked
        set(value) {
            isChecked = value
        }
    override fun save() {
        super.save()
        savedChecked = checked
    }

    override val displayValue: String get() = if (checked) onValue else offValue

    override fun accept(viewDelegate: PrefViewDelegate) {
        // While showing is true, accept does nothing: no save, toggle or notification.
        if (showing) return
        save()
        checked = !checked
        super.accept(viewDelegate)
        notifyChange()
    }

    override fun restore() {
        super.restore()
        checked = savedChecked
        notifyChange(true)
    }
}
