/*
 * Sizes the layout to a fixed width-to-height ratio by taking whichever side the parent fixes
 * exactly and deriving the other. Width is checked first, so when both sides are exact the
 * parent's height is ignored. When neither side is exact the usual FrameLayout measuring applies
 * and no ratio is enforced.
 */
package cn.renvofen.gpsmap.core

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import kotlin.math.roundToInt

open class DimensionRatioFrameLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                                       defStyle: Int = 0) : FrameLayout(context, attributeSet, defStyle) {
    /**
     * Width divided by height, open so a subclass can supply another ratio; it must be non-zero or
     * the width branch divides by zero.
     */
    open val dimensionRatio = 16f / 9f
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getMode(widthMeasureSpec)
        val height = MeasureSpec.getMode(heightMeasureSpec)
        if (width == MeasureSpec.EXACTLY) {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            // Example: an exact width of 1920 with the default 16/9 gives 1920 / 1.777… = 1080
            // after rounding.
            val newHeight = (widthSize/dimensionRatio).roundToInt()
            val widthMeasure = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            val heightMeasure = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
            setMeasuredDimension(widthSize, newHeight)
            // Children are measured against the derived exact box rather than the parent's
            // original specs, so they see the ratio-corrected height.
            measureChildren(widthMeasure, heightMeasure)
        } else if (height == MeasureSpec.EXACTLY) {
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // Example: an exact height of 1080 gives 1080 × 16/9 = 1920.
            val newWidth = (heightSize * dimensionRatio).roundToInt()
            val widthMeasure = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY)
            val heightMeasure = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            setMeasuredDimension(newWidth, heightSize)
            measureChildren(widthMeasure, heightMeasure)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
