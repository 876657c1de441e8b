/*
 * A LinearLayout that sits at half opacity while disabled and copies its pressed state onto every
 * direct child.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

@SuppressLint("ClickableViewAccessibility")
open class PressLinearLayout : LinearLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (childCount > 0) {
            for (i in 0 until childCount) {
                // Unlike ViewGroup's own dispatch, which skips clickable children when pressing,
                // this presses every direct child; deeper views depend on each child's own
                // setPressed.
                getChildAt(i).isPressed = pressed
            }
        }
    }
}
