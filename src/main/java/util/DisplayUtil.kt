package util

import android.content.res.Resources

/** dp to px with the screen's density. */
object DisplayUtil {
    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
