/*
 * An image view exposed as Checkable, with its checked state kept as the view's selected state, so
 * isChecked, setChecked, toggle and isSelected always agree.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/**
 * A Switch ImageView
 * 可切换选中状态的 ImageView
 */
class SwitchImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr),
    Checkable {

    override fun isChecked(): Boolean = isSelected
    override fun setChecked(checked: Boolean) {
        isSelected = checked
    }

    override fun toggle() {
        setChecked(!isChecked)
    }

}
