/*
 * Converts density-independent pixels to pixels using the view's display metrics; the Int version
 * truncates the result.
 */
package app.playback

import android.util.TypedValue
import android.view.View

fun View.dpToPxFloat(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

fun View.dpToPx(dp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
