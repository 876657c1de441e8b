/*
 * An image view that dims to half opacity while pressed or disabled, and swaps between two
 * drawable resources as its selected state changes. Both come from XML attributes, where -1 means
 * "not set" and leaves the current image as it is.
 */
package com.drameria.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * 按下改变透明度的ImageView 自带2个状态：未选中 （选中时为 未选中的图标）；选中 （选中时为 选中的图标）。
 */
@SuppressLint("ClickableViewAccessibility")
open class SelectorImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

    var normalIcon = -1
    var selectedIcon = -1

    init {
        isClickable = true
        context.obtainStyledAttributes(attrs, R.styleable.SelectorImageView, defStyleAttr, 0).apply {
            normalIcon = getResourceId(R.styleable.SelectorImageView_unselectIcon, -1)
            selectedIcon = getResourceId(R.styleable.SelectorImageView_selectedIcon, -1)
            if (normalIcon != -1) {
                setImageResource(normalIcon)
            }
        }
        // The listener returns false, so the view's normal touch and click handling still runs
        // after the alpha change.
        setOnTouchListener { v, event -> handleTouch(v, event) }
    }

    private fun handleTouch(v: View, event: MotionEvent): Boolean {
        // While disabled, the alpha set by setEnabled stays at 0.5 and is not reset to 1 on
        // release.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        return false
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (!enabled) 0.5f else 1f
    }

    override fun setSelected(selected: Boolean) {
        // The state is stored by super first, so isSelected already returns the new value when the
        // icon is swapped.
        super.setSelected(selected)
        if (selected) {
            if (selectedIcon != -1) {
                setImageResource(selectedIcon)
            }
        } else {
            if (normalIcon != -1) {
                setImageResource(normalIcon)
            }
        }
    }
}
