/*
 * Formats a pair as its label, a full-width colon, and the JSON value under the pair's key.
 */
package com.renvofen.shhcdvcam.fourg

import org.json.JSONObject

class PairFormatter(private val json: JSONObject) : (Pair<String, String>) -> CharSequence {
    /**
     * A missing key shows "-", so ("Model", "m") without "m" gives Model：-.
     */
    override fun invoke(pair: Pair<String, String>): CharSequence =
        "${pair.first}：${json.optString(pair.second, "-")}"
}
