/*
 * An image view that fades to half opacity while a finger is down and while disabled. The touch
 * listener only changes alpha and returns false, so the base touch handling still runs and
 * performs clicks.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

@SuppressLint("ClickableViewAccessibility")
open class PressImageView : AppCompatImageView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Clickable so the base handling consumes DOWN, which keeps the later UP and CANCEL events
        // coming here to restore alpha.
        isClickable = true
        setOnTouchListener { view, motionEvent ->
            if (!isEnabled) {
                return@setOnTouchListener false
            } else {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1.0f
                }
                return@setOnTouchListener false
            }
        }
    }
}
