package com.renvofen.shhcdvcam.viewmodel

import kotlin.text.MatchResult

// Maps a regex match to its matched text, for the server firmware version parts
internal object FirmwareServerPart : Function1<MatchResult, String> {
    /**
     * Whole matched text only; capture groups in the pattern are dropped.
     */
    override fun invoke(match: MatchResult): String = match.value
}
