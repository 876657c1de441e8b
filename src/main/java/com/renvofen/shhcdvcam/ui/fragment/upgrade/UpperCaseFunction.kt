/*
 * Uppercases a string with the US locale, so the device language cannot change the result.
 */
package com.renvofen.shhcdvcam.ui.fragment.upgrade

import java.util.Locale

private object UpperCaseFunction : (String) -> CharSequence {
    override fun invoke(part: String): CharSequence = part.uppercase(Locale.US)
}
