/*
 * Custom view that draws one optional bitmap with its top-left corner at (offsetX, offsetY);
 * setPoint stores all three values and calls invalidate so onDraw repaints, and a null bitmap
 * draws nothing.
 */
package com.drameria.widget.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class PointView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var bitmap: Bitmap? = null
    var offsetX = 0f
    var offsetY = 0f

    fun setPoint(bitmap: Bitmap, offsetX: Float, offsetY: Float) {
        this.bitmap = bitmap
        this.offsetX = offsetX
        this.offsetY = offsetY
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        bitmap?.let { canvas?.drawBitmap(it, offsetX, offsetY, null) }
    }

}
