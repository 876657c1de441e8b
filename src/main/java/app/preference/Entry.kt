/*
 * One choice of a list preference: shown name, stored value and caption.
 */
package app.preference

data class Entry(val name: String, val value: String, var caption:String="")
