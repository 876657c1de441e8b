package app.utils

/** Video frame size helpers. */
object VideoSizeHelper {
    /** Taller than wide; an unknown (0) size is not portrait. */
    fun isPortrait(width: Int, height: Int): Boolean = width > 0 && height > width
}
