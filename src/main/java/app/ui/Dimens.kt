package app.ui

import android.content.res.Resources
import kotlin.math.roundToInt

/** dp to pixels with the screen's density, under each of the forms the screens call. */
val Int.dp: Int
    get() = dp(this)

val Int.dpi: Int
    get() = dp(this)

fun dp(value: Int): Int = dpToPixels(value.toFloat())

fun dpToPixels(value: Float): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()
