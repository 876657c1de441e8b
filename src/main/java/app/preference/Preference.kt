/*
 * Base row model for the settings list: uiType picks the row layout, show and hide set the showing
 * flag, and notifyChange reports edits to the attached listener. By default accept binds the row
 * through the delegate, while save and restore do nothing unless a subclass overrides them.
 */
package app.preference

open class Preference constructor(
    title: String = "",
    key: String="",
   needRefresh:Int= 0,
   uiType: Int =UiTypes.text.value().toInt()
) {
    fun interface PreferenceChangeListener {
        fun onPreferenceChange(preference: Preference, restore: Boolean, prefListener: PrefListener?)
    }

    var title: String=""
    var key:String=""
    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setNeedRefresh below; hint does the same.
     */
    @set:JvmName("needRefreshSet") var needRefresh = 0
    var uiType = 0
    var showing:Boolean=false
    open var dirty: Boolean=false
    open var summary: String=""
    open var listener: PreferenceChangeListener? = null
    var enabled:Boolean=true
    fun show() {
        showing= true
    }
    fun hide() {
       showing= false
    }
    init {
        this.title =title
        this.needRefresh =needRefresh

        this.key =key
        this.uiType =uiType
    }
    open val displayValue:String
        get() {
            return ""
        }
    open fun save() {
    }

    open fun restore() {
    }
    @set:JvmName("hintSet") var hint:String=""

    /** The setter forms the menu builders call. */
    fun setNeedRefresh(value: Int) {
        needRefresh = value
    }

    fun setHint(value: String) {
        hint = value
    }
    open fun accept(viewDelegate: PrefViewDelegate) {
        viewDelegate.bind(this)
    }

    open fun acceptAt(viewDelegate: PrefViewDelegate, position: Int) {
        viewDelegate.bind(this)
    }

     /**
      * Does nothing while no listener is attached.
      */
     open fun notifyChange(restore:Boolean=false, prefListener: PrefListener?=null) {
        listener?.onPreferenceChange(this, restore, prefListener)
    }

    override fun toString(): String {
        return "Preference(title='$title', key='$key', uiType=$uiType, summary='$summary')"
    }
}
