/*
 * Makes a FrameLayout keep a fixed ratio between its sides. A ratio string from XML or code is
 * parsed into a mode and a multiplier, and onMeasure derives one side from the size the parent
 * offers for the other. setDimensionRatio stores both fields and requests layout, so the next
 * measure pass uses them. Mode 0 passes the parent's specs through unchanged.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.roundToInt

open class DimensionRatioFrameLayout2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * 0 turns the ratio off, 1 derives height from width, and 2 derives width from height.
     */
    private var ratioMode: Int = 0
    /**
     * Multiplier for the known side; in mode 1 it is stored already inverted, as height over
     * width.
     */
    private var ratio: Float = 1.0f

    /**
     * Parses a ratio such as "H,16:9" or "W,4:3". The leading letter picks the side
     * that is derived from the other one; an empty value turns the ratio off.
     */
    fun setDimensionRatio(dimensionRatio: String?) {
        if (dimensionRatio.isNullOrEmpty()) {
            this.ratioMode = 0
            this.ratio = 1.0F
        } else {
            val mode = dimensionRatio.substring(0, 1)
            this.ratioMode = if ("H" == mode) 1 else if ("W" == mode) 2 else 0
            val splitIndex = dimensionRatio.indexOf(':')
            if (splitIndex > 0) {
                try {
                    // Starting at index 2 assumes a one-letter mode and a separator, as in
                    // "H,16:9".
                    val numeratorStr = dimensionRatio.substring(2, splitIndex)
                    val numerator = numeratorStr.toFloat()
                    val denominatorStr = dimensionRatio.substring(splitIndex + 1)
                    val denominator = denominatorStr.toFloat()
                    // Example: "H,16:9" gives 9/16 = 0.5625 and "W,4:3" gives 4/3. If parsing
                    // throws, the mode is already set but ratio keeps its previous value.
                    this.ratio = if (this.ratioMode == 1) abs(denominator / numerator) else abs(numerator / denominator)
                } catch (_: Exception) {
                }
            }
        }
        requestLayout()
    }

    /**
     * Runs after the field initialisers above because they are declared first; declared below this
     * block, their initialisers would reset the parsed values.
     */
    init {
        val typedArr = context.obtainStyledAttributes(attrs, R.styleable.DimensionRatioFrameLayout2, defStyleAttr, 0)
        setDimensionRatio(typedArr.getString(R.styleable.DimensionRatioFrameLayout2_layout_constraintDimensionRatio))
        typedArr.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (this.ratioMode) {
            1 -> {
                val width = MeasureSpec.getSize(widthMeasureSpec)
                // Example: width 1080 with ratio 0.5625 gives 607.5, rounded to 608.
                val height = (width * this.ratio).roundToInt()
                val widthMode = MeasureSpec.getMode(widthMeasureSpec)
                val heightMode = MeasureSpec.getMode(heightMeasureSpec)
                // The spec gets the derived size and keeps the parent's mode for that side; the
                // padding comes off when the children are measured.
                val widthSpec = MeasureSpec.makeMeasureSpec(width, widthMode)
                val heightSpec = MeasureSpec.makeMeasureSpec(height, heightMode)
                super.onMeasure(widthSpec, heightSpec)
            }
            2 -> {
                val height = MeasureSpec.getSize(heightMeasureSpec)
                // Example: height 300 with ratio 4/3 gives width 400.
                val width = (height * this.ratio).roundToInt()
                val widthMode = MeasureSpec.getMode(widthMeasureSpec)
                val heightMode = MeasureSpec.getMode(heightMeasureSpec)
                val widthSpec = MeasureSpec.makeMeasureSpec(width, widthMode)
                val heightSpec = MeasureSpec.makeMeasureSpec(height, heightMode)
                super.onMeasure(widthSpec, heightSpec)
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }
}
