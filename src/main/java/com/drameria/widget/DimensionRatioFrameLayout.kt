/*
 * Sizes a FrameLayout so its width-to-height proportion follows dimensionRatio whenever the parent
 * fixes one side, and gives every child that same exact size. Width wins when both sides are
 * exact.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.jvm.JvmOverloads
import kotlin.math.roundToInt

class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Width divided by height, so 1f keeps the layout square.
     */
    val dimensionRatio = 1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wMode = MeasureSpec.getMode(widthMeasureSpec)
        val hMode = MeasureSpec.getMode(heightMeasureSpec)

        if (wMode == MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Height comes from the exact width: 300 px gives 300 px.
            val height = (width / dimensionRatio).roundToInt()
            val childSpecWidth = width
            val childSpecHeight = height
            setMeasuredDimension(width, height)
            // Exact child specs make every child fill the box, ignoring its own layout params.
            measureChildren(MeasureSpec.makeMeasureSpec(childSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childSpecHeight, MeasureSpec.EXACTLY))
        } else if (hMode == MeasureSpec.EXACTLY) {
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val width = (height * dimensionRatio).roundToInt()
            val childSpecWidth = width
            val childSpecHeight = height
            setMeasuredDimension(width, height)
            measureChildren(MeasureSpec.makeMeasureSpec(childSpecWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childSpecHeight, MeasureSpec.EXACTLY))
        } else {
            // With neither side exact, no ratio is applied.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
