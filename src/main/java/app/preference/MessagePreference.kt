/*
 * Action row whose summary is set to its message at construction; accept only refreshes the
 * delegate.
 */
package app.preference

open class MessagePreference constructor( message: String, title: String, key: String) : Preference(title, key, 0, UiTypes.action.value().toInt()) {

   val message:String=message
    init {
        summary= message
    }
    override fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.refresh()
    }
}
