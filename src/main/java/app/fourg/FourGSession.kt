package app.fourg

/**
 * Equality and hashing of this data class cover displayName, identityId and mdsToken together.
 */
data class FourGSession(
    val displayName: String,
    val identityId: String,
    val mdsToken: String
)
