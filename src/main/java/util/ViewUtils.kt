package util

import android.view.View

/** dp to px with the density of the view's screen. */
object ViewUtils {
    @JvmStatic
    fun dpToPx(view: View, dp: Float): Float = dp * view.resources.displayMetrics.density
}
