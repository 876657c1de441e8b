/*
 * Extension helpers for Android views, contexts, activities and fragments: toasts, styled
 * snackbars, click throttling, dp/px/sp conversion, menu icon toggling, press feedback and
 * transparent system bars. The throttling functions share the top-level map lastClickTimes, keyed
 * by view id and holding the time of the last accepted click, so views with the same id share one
 * entry. The fragment and activity snackbar helpers hand off to the two View-level styled snackbar
 * functions, which size the snackbar to its content and place it by gravity. The last functions
 * give fixed names to calls that use default arguments.
 */
package com.drameria.common.ex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.drameria.common.R
import app.ui.dp

/**
 *View扩展
 */

val lastClickTimes = hashMapOf<Int, Long>()

/**
 * requireContext throws if the fragment is not attached, so call this only while it is.
 */
fun Fragment.showFragmentToast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

/**
 * A position of -1 keeps the default placement; any other value is passed to Toast.setGravity with
 * zero x and y offsets.
 */
fun Activity.showActivityToast(msg: Int, position: Int = -1) {
    if (position != -1) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.setGravity(position, 0, 0)
        toast.show()
    } else {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Does nothing when the fragment has no view, for example before onCreateView or after
 * onDestroyView.
 */
fun Fragment.showFragmentSnackbar(msgRes: Int, position: Int = Gravity.CENTER) {
    view?.let {
        it.showStyledSnackbar(msgRes, position = position)
    }
}

fun Fragment.showFragmentSnackbarText(msg: String) {
    view?.let {
        it.showStyledSnackbarText(msg)
    }
}

fun showCustomToast(context: Context) {
    val toast = Toast(context)
    val view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
}

/**
 * The first click recorded for this view's id always runs. After that, the block runs only if more
 * than delayMillis have passed since this view's last accepted click and the time stored for id is
 * more than delayMillis later than this view's. Example with delay 1000: this view at 1000 and the
 * other id at 1500 gives 500, so the click is ignored.
 */
fun View.throttleClickById(id: Int, delayMillis: Long = 1000, block: () -> Unit) {
    if (lastClickTimes.containsKey(this.id)) {
        val thisClickTime = lastClickTimes[this.id] ?: 0
        val otherClickTime = lastClickTimes[id] ?: 0
        if (System.currentTimeMillis() - thisClickTime > delayMillis && otherClickTime - thisClickTime > delayMillis) {
            lastClickTimes[this.id] = System.currentTimeMillis()
            block()
        }
    } else {
        lastClickTimes[this.id] = System.currentTimeMillis()
        block()
    }
}

/**
 * Ignored clicks do not update the stored time, so the window counts from the last accepted click.
 * Example with delay 1000: accepted at 5000, a click at 5800 is dropped, and a click at 6001 runs
 * and stores 6001.
 */
fun View.throttleClick(delayMillis: Long = 1000, block: () -> Unit) {
    if (lastClickTimes.containsKey(this.id)) {
        val lastClickTime = lastClickTimes[this.id] ?: 0
        if (System.currentTimeMillis() - lastClickTime > delayMillis) {
            lastClickTimes[this.id] = System.currentTimeMillis()
            block()
        }
    } else {
        lastClickTimes[this.id] = System.currentTimeMillis()
        block()
    }
}

/**
 * The listed views lose clickability at once and get it back 400 ms later, whether or not the
 * block ran. The throttle rule is the same as in throttleClick.
 */
fun View.throttleClickDisableOthers(otherIds: ArrayList<View>, delayMillis: Long = 1000, block: () -> Unit) {
    for (otherId in otherIds) {
        otherId.isClickable = false
    }
    if (lastClickTimes.containsKey(this.id)) {
        val lastClickTime = lastClickTimes[this.id] ?: 0
        if (System.currentTimeMillis() - lastClickTime > delayMillis) {
            lastClickTimes[this.id] = System.currentTimeMillis()
            block()
        }
        this.postDelayed({
            for (otherId in otherIds) {
                otherId.isClickable = true
            }
        }, 400)
    } else {
        lastClickTimes[this.id] = System.currentTimeMillis()
        block()
        this.postDelayed({
            for (otherId in otherIds) {
                otherId.isClickable = true
            }
        }, 400)
    }
}

/**
 * mutate gives this icon its own drawable state, so the tint does not spread to other users of the
 * same drawable resource.
 */
fun MenuItem.toggleMenuItemIcon(@ColorInt color: Int, iconTrue: Int, menuFalse: Int, ) {
    isChecked = !isChecked
    setIcon(if (isChecked) iconTrue else menuFalse)
    icon?.mutate()?.let {
        DrawableCompat.setTint(it, color)
    }
}

/**
 * Adding 0.5 before truncating rounds non-negative values to the nearest pixel. Example: 10 dp at
 * density 2.75 gives 27.5 + 0.5 = 28.
 */
fun Context.dpToPx(dpValue: Float): Int {
    val scale = this.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

fun View.isViewEnabled(): Boolean {
    return this.isEnabled
}

/**
 * On ON_DESTROY the pending block is removed and the observer unregisters itself. If the block
 * runs first, the observer stays registered until destroy.
 */
fun View.postDelayedUntilDestroy(delayMillis: Long, lifecycle: Lifecycle, block: Runnable) {
    val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                removeCallbacks(block)
                source.lifecycle.removeObserver(this)
            }
        }
    }
    lifecycle.addObserver(lifecycleObserver)
    postDelayed(block, delayMillis)
}

/**
 * Rounds to nearest the same way. Example: 33 px at density 2 gives 16.5 + 0.5 = 17.
 */
fun Context.pxToDp(pxValue: Float): Int {
    val scale = this.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * scaledDensity includes the user's font scale, so the result depends on the system text size
 * setting.
 */
fun Context.pxToSp(pxValue: Float): Int {
    return (pxValue / this.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}

fun EditText.setLeftDrawable(drawableId: Int) {
    this.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, drawableId), null, null, null)
}

/**
 * The early return skips the alpha write when the state is unchanged. Disabled views are shown at
 * half opacity.
 */
fun View.setEnabledWithAlpha(value: Boolean) {
    if (isEnabled == value) return
    isEnabled = value
    alpha = if (value) 1.0f else 0.5f
}

/**
 * Returning false leaves the event unconsumed, so normal click handling still runs. ACTION_CANCEL
 * restores the alpha when the gesture is taken away. This replaces any earlier touch listener.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setPressAlphaFeedback() {
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                view.alpha = 0.5f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.alpha = 1.0f
            }
        }
        false
    }
}

fun Activity.showActivitySnackbarText(msg: String, position: Int = Gravity.CENTER) {
    window.decorView.showStyledSnackbarText(msg, position = position)
}

/**
 * The WRAP_CONTENT params replace the snackbar view's own params, so its gravity can place it. The
 * text is limited to four lines.
 */
fun View.showStyledSnackbar(msgRes: Int, duration: Int = Snackbar.LENGTH_LONG, position: Int = Gravity.CENTER) {
    val snackbar = Snackbar.make(this, msgRes, duration)
    val layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )
    val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text).apply {
        setPadding(8.dp, 0, 8.dp, 0)
    }
    layoutParams.gravity = position
    snackbar.view.layoutParams = layoutParams
    snackbar.view.setBackgroundResource(R.drawable.shape_snack_bar_bg)
    textView.maxLines = 4
    snackbar.apply {
        show()
    }
}

/**
 * Same as showStyledSnackbar, but the text is centered. After show, the text view is set to wrap
 * content with zero weight, so it shrinks to the text and sits centered in its row.
 */
fun View.showStyledSnackbarText(msg: String, duration: Int = Snackbar.LENGTH_LONG, position: Int = Gravity.CENTER) {
    val snackbar = Snackbar.make(this, msg, duration)

    val layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )
    val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text).apply {
        gravity = Gravity.CENTER
        setPadding(8.dp, 0, 8.dp, 0)
    }
    layoutParams.gravity = position
    snackbar.view.layoutParams = layoutParams
    snackbar.view.setBackgroundResource(R.drawable.shape_snack_bar_bg)
    textView.maxLines = 4
    snackbar.apply {
        show()
    }
    (textView.layoutParams as LinearLayout.LayoutParams).apply {
        width = LinearLayout.LayoutParams.WRAP_CONTENT
        gravity = Gravity.CENTER
        weight = 0f
        textView.layoutParams = this
    }
    textView.gravity = Gravity.CENTER
}

/**
 * Unlike the other converters, this keeps the Float, so the added 0.5 shifts the value instead of
 * rounding it.
 */
fun Context.spToPx(spValue: Float): Float {
    val scale: Float = this.getResources().getDisplayMetrics().scaledDensity
    return (spValue * scale + 0.5f)
}

/**
 * These layout flags let content draw behind the status and navigation bars, which are then made
 * transparent.
 */
fun Activity.makeSystemBarsTransparent() {
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}

fun Context.showContextToastRes(msg: Int) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Context.showContextToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

// The names that callers use for the calls above with their default arguments.
fun Activity.showActivityToastDefault(msg: Int) = showActivityToast(msg)
/**
 * The receiver of an extension function becomes its first JVM parameter. Without this name, this
 * function would clash on the JVM with the extension above.
 */
@JvmName("showActivityToastDefaultFor")
fun showActivityToastDefault(activity: Activity, msg: Int) = activity.showActivityToast(msg)
fun Fragment.showFragmentSnackbarDefault(msgRes: Int) = showFragmentSnackbar(msgRes)
/**
 * Needed for the same JVM signature clash as showActivityToastDefaultFor.
 */
@JvmName("showFragmentSnackbarDefaultFor")
fun showFragmentSnackbarDefault(fragment: Fragment, msgRes: Int) = fragment.showFragmentSnackbar(msgRes)
/**
 * Uses the default 1000 ms window.
 */
fun View.throttleClickDefault(block: () -> Unit) = throttleClick(block = block)
fun View.throttleClickDisableOthersDefault(otherIds: ArrayList<View>, block: () -> Unit) =
    throttleClickDisableOthers(otherIds, block = block)
