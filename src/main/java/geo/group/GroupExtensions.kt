package geo.group

import le.j_2
import le.k_2
import le.l_2

@SinceKotlin("1.2")
fun k_2.getGroupByName(name: String): j_2? {
    // Lookup by name works only when the receiver is also an l_2; any other receiver throws.
    val namedGroups = this as? l_2 ?: throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")
    return namedGroups.c(name)
}
