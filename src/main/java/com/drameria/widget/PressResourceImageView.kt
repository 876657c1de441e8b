/*
 * An image view that shows one drawable resource when released and another while touched or
 * pressed, both read from XML, and sits at half opacity while disabled. While enabled,
 * onTouchEvent consumes DOWN, UP and CANCEL itself and clicks on UP, so the base View press and
 * click logic never sees them. setPressed covers pressed changes made from elsewhere.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

@SuppressLint("ClickableViewAccessibility")
open class PressResourceImageView : AppCompatImageView {
    /**
     * Resource ids; -1, also the XML default, means the image is left as it is for that state.
     */
    var normalIcon = -1
    var pressedIcon = -1

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isClickable = true
        val typedArr = context.obtainStyledAttributes(attrs, R.styleable.PressResourceImageView, defStyleAttr, 0)
        normalIcon = typedArr.getResourceId(R.styleable.PressResourceImageView_normalIcon, -1)
        pressedIcon = typedArr.getResourceId(R.styleable.PressResourceImageView_pressedIcon, -1)
        typedArr.recycle()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // The wrapper runs the listener only while the view is clickable at click time; being
        // non-null, it also makes the view clickable, even when l is null.
        super.setOnClickListener { l.takeIf { isClickable }?.onClick(it) }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1.0f
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (pressed) {
            if (this.pressedIcon != -1) {
                setImageResource(this.pressedIcon)
            }
        } else if (this.normalIcon != -1) {
            setImageResource(this.normalIcon)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!isEnabled) {
            // Disabled views go to base View handling, which consumes a clickable view's touches
            // without clicking.
            return super.onTouchEvent(event)
        } else {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    println("======= PressResourceImageView  id=" + getId())
                    // Icons swap only while clickable, so turning isClickable off freezes the
                    // image.
                    if (this.pressedIcon != -1 && isClickable) {
                        setImageResource(this.pressedIcon)
                    }
                    return true
                }
                // This branch runs for both UP and CANCEL. It restores the normal icon and, on UP
                // only, fires the click.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (this.normalIcon != -1 && isClickable) {
                        setImageResource(this.normalIcon)
                    }
                    if (event?.action == MotionEvent.ACTION_UP) {
                        // No bounds check is made, so lifting the finger outside the view still
                        // clicks.
                        performClick()
                    }
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
