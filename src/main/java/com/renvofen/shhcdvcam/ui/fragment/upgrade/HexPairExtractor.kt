/*
 * Returns the index-th two-character pair of a hex string, uppercased.
 */
package com.renvofen.shhcdvcam.ui.fragment.upgrade

import java.util.Locale

private class HexPairExtractor(private val hex: String) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        // Index 1 reads characters 2 and 3; an index past the end makes substring throw.
        val start = index * 2
        return hex.substring(start, start + 2).uppercase(Locale.US)
    }
}
