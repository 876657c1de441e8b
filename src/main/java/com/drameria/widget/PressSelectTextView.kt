/*
 * A text view that is selected while a finger is down, clicks on release and sits at half opacity
 * while disabled. The listener consumes every event, so TextView's onTouchEvent never runs while
 * enabled. View skips touch listeners on disabled views, so TextView's own handling runs instead.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

@SuppressLint("ClickableViewAccessibility")
open class PressSelectTextView : AppCompatTextView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isClickable = true
        // Drives the selected state rather than pressed, so the drawables must use a
        // selected-state selector. Returning true keeps TextView's own handling out, as it would click again.
        setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // On TextView, selection also starts and stops a marquee when ellipsize is set
                    // to marquee.
                    view.isSelected = true
                }
                MotionEvent.ACTION_UP -> {
                    view.isSelected = false
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        // Clicks on every UP, with no check that the finger is still over the
                        // view.
                        performClick()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.isSelected = false
                }
            }
            return@setOnTouchListener true
        }
    }
}
