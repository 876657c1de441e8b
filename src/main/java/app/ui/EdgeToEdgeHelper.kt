/*
 * On Android 15 and later, pads a target view by the system bar insets so content stays clear of
 * the bars, and sets the status bar icon colour.
 */
package app.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object EdgeToEdgeHelper {

    fun setupEdgeToEdge(
        activity: Activity,
        statusBarDarkIcons: Boolean = true,
        contentView: View? = null
    ) {
        // Below API 35 nothing happens, so neither padding nor icon appearance changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val contentRootView = activity.findViewById<View>(android.R.id.content)
            val window: Window = activity.window

            // Falls back to the android.R.id.content root when no view is given.
            val needApplyWidthBottom = if (null == contentView) {
                contentRootView
            } else {
                contentView
            }

            applyEdgeToEdge(window, statusBarDarkIcons, needApplyWidthBottom)
        }
    }

    fun applyEdgeToEdge(window: Window, statusBarDarkIcons: Boolean, target: View) {
        // Replaces any insets listener already set on target.
        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets -> applySystemBarPadding(view, insets) }

        WindowInsetsControllerCompat(window, window.decorView).apply {
            // true requests dark status bar icons, suited to a light background.
            isAppearanceLightStatusBars = statusBarDarkIcons
        }
    }

    private fun applySystemBarPadding(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Overwrites any padding the view had; the insets are returned unconsumed, so child views
        // still receive them.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return windowInsets
    }
}
