package app.fourg

/**
 * Equality and hashing of this data class cover name, id and mds together.
 */
data class FourGSession(
    val name: String,
    val id: String,
    val mds: String
)
