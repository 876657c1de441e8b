/*
 * Works for any Preference subtype, with no cast, unlike FileNameSelector.
 */
package app.device

import app.preference.Preference

/** 取首选项的显示值 */
object StringSelector : (Preference) -> String {

    override fun invoke(t: Preference): String {
        return t.displayValue
    }
}
