/*
 * Reads the display size in pixels from the window manager's default display. getRealMetrics does
 * not subtract system decorations, so both methods report the full panel size for the current
 * rotation.
 */
package dialogui

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

internal object ScreenMetrics {
    fun getScreenHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        // Each call fills a fresh DisplayMetrics and queries again, so the result follows rotation
        // changes.
        return metrics.heightPixels
    }

    fun getScreenWidth(context: Context): Int {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }
}
