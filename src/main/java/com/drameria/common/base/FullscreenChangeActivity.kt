/*
 * Switches an activity between portrait and a landscape fullscreen mode. setFullscreen only
 * requests an orientation, and the resulting configuration change reaches onOrientationChanged. On
 * landscape that saves the bar colors and action bar state once and posts the immersive flags; on
 * portrait it posts their restoration. onResume re-applies fullscreen 300 ms later while landscape
 * is requested, and back in that mode returns to portrait instead of leaving. getLayoutId()
 * returns -1, so the base onCreate calls onNoLayout() instead of inflating.
 */
package com.drameria.common.base

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.drameria.common.R
import com.drameria.common.viewmodel.BaseViewModel

open class FullscreenChangeActivity<VM : BaseViewModel> : BaseSupportActivity<VM>() {
    private var isFullscreen: Boolean = false

    lateinit var controller: WindowInsetsControllerCompat

    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = WindowInsetsControllerCompat(window, window.decorView)
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            logSystemBarsVisibility(visibility)
        }
    }

    /**
     * Called only when the activity handles orientation changes itself instead of being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 处理横竖屏时的状态
        onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun onResume() {
        super.onResume()
        // Checks the requested orientation, not the current one, so returning to a screen that
        // requested landscape hides the bars again.
        window?.decorView?.postDelayed({ enterFullscreenIfLandscape(this) }, 300)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    open fun onOrientationChanged(isLandscape: Boolean) {
        // -1 marks not yet captured; the flags present at the first orientation change, in either
        // direction, are kept for the rest of the activity's life.
        if (savedSystemUiVisibility == -1) {
            savedSystemUiVisibility = window.decorView.systemUiVisibility
        }
        if (isLandscape) {
            // The colors are saved here, once, before the posted enterFullscreen replaces them with
            // transparent ones.
            if (!barStateSaved) {
                savedNavigationBarColor = window.navigationBarColor
                savedStatusBarColor = window.statusBarColor
                savedActionBarShowing = supportActionBar?.isShowing == true
                barStateSaved = true
            }
            enterFullscreen() // 横屏时进入全屏
        } else if (barStateSaved) {
            // Restores only if a landscape switch saved the bar state; going to portrait first
            // does nothing here.
            window.decorView.post { restoreWindowState(this) }
        }
    }

    // 保存全屏切换前的状态
    private var savedSystemUiVisibility: Int = -1
    private var savedNavigationBarColor: Int = -1
    private var savedStatusBarColor: Int = -1
    private var savedActionBarShowing: Boolean = false
    private var barStateSaved: Boolean = false

    open fun applyBarColors(navColor: Int, statusColor: Int) {
        // The window draws custom bar colors only with this flag set, so it is added before the
        // colors are assigned.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.let {
            it.navigationBarColor = navColor
            it.statusBarColor = statusColor
        }
    }

    /**
     * 设置全屏
     */
    open fun enterFullscreen() {
        println("=========== setFullscreen")
        // Posted, so the flags are applied on the main thread after the current call returns.
        window.decorView.post { applyFullscreenFlags(this) }
    }

    open fun exitFullscreen() {
        setFullscreen(false)
    }

    /**
     * 设置 全屏模式
     */
    fun setFullscreen(isFullscreen: Boolean) {
        this.isFullscreen = isFullscreen
        // Only the request changes here; the bars change later, when onConfigurationChanged
        // reports the new orientation.
        requestedOrientation = if (isFullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    val isFullscreenOrientation: Boolean
        get() = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    override fun onBackPressedSupport() {
        println("====== onBackPressedSupport  FullscreenChangeActivity")
        // Back while landscape is requested only asks for portrait and stays on this screen;
        // otherwise the normal back handling runs.
        if (isFullscreenOrientation) {
            exitFullscreen()
        } else {
            super.onBackPressedSupport()
        }
    }

    /**
     * 恢复窗口状态
     */
    private fun restoreWindowState(activity: FullscreenChangeActivity<*>) {
        activity.window.decorView.systemUiVisibility =
            activity.savedSystemUiVisibility // Apply saved visibility
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        activity.applyBarColors(activity.savedNavigationBarColor, activity.savedStatusBarColor)
        if (activity.savedActionBarShowing) {
            activity.supportActionBar?.show()
        }
    }

    private fun logSystemBarsVisibility(visibility: Int) {
        // SYSTEM_UI_FLAG_FULLSCREEN clear means the status bar is shown; for example, a visibility
        // of 0 logs visible.
        val isSystemBarsVisible = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
        println(if (isSystemBarsVisible) "system bars are visible" else "system bars are NOT visible")
    }

    /**
     * 如果是横屏状态，进入全屏模式
     */
    private fun enterFullscreenIfLandscape(activity: FullscreenChangeActivity<*>) {
        if (isFullscreenOrientation) {
            activity.enterFullscreen()
        }
    }

    /**
     * 设置全屏标志
     */
    private fun applyFullscreenFlags(activity: FullscreenChangeActivity<*>) {
        activity.supportActionBar?.hide()
        applyBarColors(
            ContextCompat.getColor(activity, R.color.colorTransparent),
            ContextCompat.getColor(activity, R.color.colorTransparent)
        )

        activity.window.decorView.apply {
            // IMMERSIVE_STICKY with the two HIDE flags lets a swipe show the bars briefly before
            // they hide again, and the LAYOUT flags let the content extend into the space the bars
            // used.
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or  // 布局扩展到全屏
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
            requestFocus()
        }

    }

    override fun getLayoutId(): Int {
        return -1
    }
}
