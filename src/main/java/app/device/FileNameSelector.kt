/*
 * Any Preference that is not a ListPreference makes the cast throw ClassCastException.
 */
package app.device

import app.preference.ListPreference
import app.preference.Preference

/** 取列表首选项的值 */
object FileNameSelector : (Preference) -> String {

    override fun invoke(t: Preference): String {
        return (t as ListPreference).value
    }
}
