package app.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import d1.h1_2
import d1.o3_2
import d1.v3_2

object EdgeToEdgeHelper {

    fun setupEdgeToEdge(
        activity: Activity,
        statusBarDarkIcons: Boolean = true,
        contentView: View? = null
    ) {
        // This runs only on API 35 and above. On older releases the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val contentRootView = activity.findViewById<View>(android.R.id.content)
            val window: Window = activity.window

            // Inset padding goes on contentView when one is given, otherwise on the activity's
            // content root.
            val needApplyWidthBottom = if (null == contentView) {
                contentRootView
            } else {
                contentView
            }

            applyEdgeToEdge(window, statusBarDarkIcons, needApplyWidthBottom)
        }
    }

    fun applyEdgeToEdge(window: Window, statusBarDarkIcons: Boolean, target: View) {
        h1_2.a2(target) { view, insets -> applySystemBarPadding(view, insets) }

        o3_2.a(window, window.decorView)?.apply {
            i(statusBarDarkIcons)
        }
    }

    private fun applySystemBarPadding(view: View, windowInsets: v3_2): v3_2 {
        val systemBars = windowInsets.f(v3_2.m_2.i())
        // setPadding replaces the view's existing padding, so padding from the layout is
        // overwritten by the system bar sizes.
        view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d)
        return windowInsets
    }
}
