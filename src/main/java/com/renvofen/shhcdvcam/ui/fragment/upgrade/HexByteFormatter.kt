/*
 * Formats one byte as two uppercase hexadecimal digits.
 */
package com.renvofen.shhcdvcam.ui.fragment.upgrade

import java.util.Locale

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        // Masking with 0xFF keeps negative bytes in 0..255, so -1 gives "FF" rather than a
        // sign-extended value.
        return "%02X".format(Locale.US, value.toInt() and 0xFF)
    }
}
