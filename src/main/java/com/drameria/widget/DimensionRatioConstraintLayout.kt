/*
 * Reads a ratio such as "H,16:9" or "W,16:9" from its own layout_constraintDimensionRatio
 * attribute and applies it to itself. The prefix sets ratioMode and the numbers set
 * dimensionRatio. onMeasure then rewrites one side of the incoming spec from the other before
 * handing both to ConstraintLayout. Without a W or H prefix it measures like a plain
 * ConstraintLayout.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.abs
import kotlin.math.roundToInt

class DimensionRatioConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * HEIGHT derives height from width, WIDTH derives width from height, and any other value
     * leaves measuring unchanged.
     */
    var ratioMode: Int = 0

    /**
     * Multiplier applied to the known side; it stays 1f if the attribute is missing or its numbers
     * fail to parse.
     */
    var dimensionRatio: Float = 1f

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DimensionRatioConstraintLayout, defStyleAttr, 0)
        val dimensionalRatioStyle = a.getString(R.styleable.DimensionRatioConstraintLayout_layout_constraintDimensionRatio)
        if (!dimensionalRatioStyle.isNullOrEmpty()) {
            ratioMode = when (dimensionalRatioStyle.substring(0, 1)) {
                "W" -> {
                    WIDTH
                }

                "H" -> {
                    HEIGHT
                }

                else -> 0;
            }
            val index = dimensionalRatioStyle.indexOf(':');
            if (index > 0) {
                try {
                    // The numbers are read from index 2, after the one-letter prefix and its
                    // separator. A non-numeric part throws and is swallowed below, which leaves
                    // ratioMode set but dimensionRatio at 1f.
                    val x = dimensionalRatioStyle.substring(2, index).toFloat()
                    val y = dimensionalRatioStyle.substring(index + 1).toFloat()
                    // "H,16:9" gives 9/16, so width 320 yields height 180. "W,16:9" gives 16/9, so
                    // height 180 yields width 320. abs drops any sign.
                    dimensionRatio = if (ratioMode == HEIGHT) abs(y / x) else abs(x / y);
                } catch (ex: Exception) {
                }
            }
        }
        a.recycle();
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (ratioMode) {
            HEIGHT -> {
                val width = MeasureSpec.getSize(widthMeasureSpec)
                val spcialWidthModel = MeasureSpec.getMode(widthMeasureSpec)
                val spcialHeightModel = MeasureSpec.getMode(heightMeasureSpec)
                val height = (width * dimensionRatio).roundToInt()
                val paramWidth = width
                val paramHeight = height
                // The parent's original modes are kept; the padding comes off when the children
                // are measured.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(paramWidth, spcialWidthModel),
                    MeasureSpec.makeMeasureSpec(paramHeight, spcialHeightModel)
                )
            }

            WIDTH -> {
                val height = MeasureSpec.getSize(heightMeasureSpec)
                //按照比例算出宽
                val width = (height * dimensionRatio).roundToInt()

                val spcialWidthModel = MeasureSpec.getMode(widthMeasureSpec)
                val spcialHeightModel = MeasureSpec.getMode(heightMeasureSpec)

                //保证 内部View 能正确获取到 LayoutParams 大小
                val paramWidth = width
                val paramHeight = height

                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(paramWidth, spcialWidthModel),
                    MeasureSpec.makeMeasureSpec(paramHeight, spcialHeightModel)
                )
            }

            else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    companion object {
        const val HEIGHT = 1;
        const val WIDTH = 2;
    }

}
