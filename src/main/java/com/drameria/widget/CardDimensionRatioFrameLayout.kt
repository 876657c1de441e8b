/*
 * Keeps height equal to width divided by dimensionRatio whenever one side arrives EXACTLY, and
 * clips itself to a rounded outline. onMeasure checks width first, derives the other side from the
 * ratio, sets both, and measures children with EXACTLY specs for the full box. If neither side is
 * EXACTLY, plain FrameLayout measuring applies.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt
import util.DisplayUtil

/**
 * 等比例FrameLayout 替代 app:layout_constraintDimensionRatio="H,1:1"
 */
open class CardDimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Width divided by height: 1f gives a square, and 2f gives a box half as tall as it is wide.
     */
    open val dimensionRatio: Float = 1f
    /**
     * Corner radius in dp, converted to pixels once in init for the outline.
     */
    open val cornerSize: Float = 10f

    init {
        //设置圆角
        clipToOutline = true
        cornerSize.apply {
            outlineProvider = RoundOutlineProvider(DisplayUtil.dpToPx(this))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        // Width wins when both sides are EXACTLY: width 300 with ratio 1.5 gives height 200.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            //宽度模式为 EXACTLY
            val width = MeasureSpec.getSize(widthMeasureSpec)
            //按照比例算出高
            val height = (width / dimensionRatio).roundToInt()

            //保证 内部View 能正确获取到 LayoutParams 大小。如果是 MATCH_PARENT 则根据上述规则同样设置为 EXACTLY
            val paramWidth = width
            val paramHeight = height

            // The derived height is reported even when the parent's height spec was EXACTLY or
            // smaller.
            setMeasuredDimension(width, height)

            // measureChildren subtracts padding itself, so pass the full box here.
            val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec)

            return
        } else if (heightSpecMode == MeasureSpec.EXACTLY) {
            //高度模式为 EXACTLY
            val height = MeasureSpec.getSize(heightMeasureSpec)
            //按照比例算出宽
            val width = (height * dimensionRatio).roundToInt()

            //保证 内部View 能正确获取到 LayoutParams 大小。如果是 MATCH_PARENT 则根据上述规则同样设置为 EXACTLY
            val paramWidth = width
            val paramHeight = height

            // Height 200 with ratio 1.5 gives width 300.
            setMeasuredDimension(width, height)

            val childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec)
            return
        }
        //当宽高模式都非 EXACTLY 时，调用默认测量行为（注意:这里使用的是 FrameLayout.onMeasure，而非 ViewGroup.onMeasure）
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
