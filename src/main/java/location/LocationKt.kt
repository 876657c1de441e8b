/*
 * Exposes latitude as x and longitude as y on Location.
 */
package location

import android.location.Location

val Location.x:Double get() = this.latitude
val Location.y:Double get() = this.longitude
