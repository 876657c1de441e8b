/*
 * A Dialog that, each time it starts, places its window with a chosen gravity and sizes it to a
 * theme-derived width. Subclasses can override gravity and height, while the width is fixed once,
 * when the object is built.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.WindowManager
import kotlin.math.roundToInt

open class CenteredDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {

    open val gravity: Int = Gravity.CENTER

    // Width is the screen width scaled by the dialog theme's minimum-width fraction for the current orientation
    val width: Int = run {
        // getFraction with base 1 returns the raw fraction. For example, 0.65 on a 1080 px wide
        // screen gives 702 px. A theme without the attribute yields 0f, and so a width of 0.
        val widthFraction = this.context.theme.obtainStyledAttributes(
            intArrayOf(if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) android.R.attr.windowMinWidthMajor else android.R.attr.windowMinWidthMinor)
        ).getFraction(0, 1, 1, 0f)
        (context.resources.displayMetrics.widthPixels * widthFraction).roundToInt()
    }
    open val height: Int = WindowManager.LayoutParams.WRAP_CONTENT

    override fun onStart() {
        super.onStart()
        applyLayout()
    }

    fun applyLayout() {
        val window = window ?: return
        window.attributes = window.attributes.apply {
            gravity = this@CenteredDialog.gravity
        }
        window.setLayout(width, height)
    }
}
