/*
 * A LinearLayout that sits at half opacity while disabled and shows pressed while any touch on it
 * is down, even one a child consumes.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

@SuppressLint("ClickableViewAccessibility")
class PressSelectLinearLayout : LinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Clickable so the layout consumes DOWN when no child does.
        isClickable = true
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent?): Boolean {
        // Runs before children see the event, so the pressed state is set even when a child
        // handles the touch.
        when (motionEvent?.action) {
            MotionEvent.ACTION_DOWN -> isPressed = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isPressed = false
        }
        return super.dispatchTouchEvent(motionEvent)
    }

}
