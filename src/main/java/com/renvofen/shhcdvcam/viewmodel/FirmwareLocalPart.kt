package com.renvofen.shhcdvcam.viewmodel

import kotlin.text.MatchResult

// Maps a regex match to its matched text, for the local firmware version parts
internal object FirmwareLocalPart : Function1<MatchResult, String> {
    /**
     * Returns the whole matched text; any capture groups are ignored here.
     */
    override fun invoke(match: MatchResult): String = match.value
}
