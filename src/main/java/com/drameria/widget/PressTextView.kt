/*
 * A text view that dims to half opacity and shows pressed while touched, clicks on release, and
 * stays at half opacity while disabled. The listener returns false, so TextView's onTouchEvent
 * runs after it on each event.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

@SuppressLint("ClickableViewAccessibility")
open class PressTextView : AppCompatTextView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isClickable = true
        setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.alpha = 0.5f
                    isPressed = true
                }
                MotionEvent.ACTION_UP -> {
                    view.alpha = 1.0f
                    // Cleared before the base UP handling runs, which checks the pressed flag when
                    // deciding whether to click.
                    isPressed = false
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        // No bounds check is made, so lifting the finger outside the view still
                        // clicks.
                        performClick()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.alpha = 1.0f
                    isPressed = false

                }
            }
            return@setOnTouchListener false
        }
    }
}
