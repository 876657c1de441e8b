/*
 * Moves a player container between its normal parent and the activity's decor view, showing it
 * full screen in landscape and back again in portrait. A top-level placeholder view shared by both
 * calls is created on entry and dropped on exit. exitFullScreen expects the same container and
 * parent that were passed to enterFullScreen.
 */
package app.dvr

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

val systemUiFlags =
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
/**
 * A top-level placeholder is kept only while full screen is active. It holds a Context, hence the
 * lint suppression.
 */
@SuppressLint("StaticFieldLeak")
var placeholderView: View? = null

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found. It returns null for
 * contexts without one, and both full-screen functions then do nothing.
 */
fun findActivity(context: Context): Activity? {
    return when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
}

fun enterFullScreen(
    context: Context,
    mPlayerContainer: ViewGroup,
    parentView: ViewGroup
) {
    val activity = findActivity(context) ?: return
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    val decorView = activity.window.decorView
    // Reuses an existing placeholder if enter is called again before exit.
    if (placeholderView == null) {
        placeholderView = View(context)
    }
    placeholderView?.systemUiVisibility = systemUiFlags
    mPlayerContainer.addView(placeholderView)
    // 隐藏状态栏和导航栏
    activity.window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    // 移除原容器中的播放器，并将其添加到 decorView 中实现全屏效果
    parentView.removeView(mPlayerContainer)
    (decorView as ViewGroup).addView(mPlayerContainer)
}

fun exitFullScreen(
    context: Context,
    mPlayerContainer: ViewGroup,
    parentView: ViewGroup
) {
    val activity = findActivity(context) ?: return
    val decorView = activity.window.decorView
    // Clearing the shared placeholder lets the next enterFullScreen create a fresh one for its own
    // context.
    mPlayerContainer.removeView(placeholderView)
    placeholderView = null
    // 恢复状态栏和导航栏
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // 将播放器从 decorView 中移除，并恢复到原容器中
    (decorView as ViewGroup).removeView(mPlayerContainer)
    parentView.addView(mPlayerContainer)
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
