/*
 * Sizes a TextureView to the video's aspect ratio. setVideoSize stores the size and requests a
 * layout only when it changes, and onMeasure fits that ratio into the measure spec's size. Before
 * a size is known, it measures like a plain view.
 */
package m.rxt.exoplayer

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * The players' video surface: a TextureView that, once told the video's size, measures itself to
 * the largest box of that aspect ratio within the space it is given.
 */
class NiceTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs) {

    private var videoWidth = 0
    private var videoHeight = 0

    fun setVideoSize(width: Int, height: Int) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width
            videoHeight = height
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.getDefaultSize(videoWidth, widthMeasureSpec)
        var height = View.getDefaultSize(videoHeight, heightMeasureSpec)
        if (videoWidth > 0 && videoHeight > 0) {
            val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
            val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
            // Compares the ratios by cross-multiplying in Long, with no division and no overflow.
            // A 1920x1080 video in 1000x1000 gives 1920000 > 1080000, so the width fills 1000 and
            // the height is 1000*1080/1920 = 562.
            if (videoWidth.toLong() * maxHeight > maxWidth.toLong() * videoHeight) {
                width = maxWidth
                height = (maxWidth.toLong() * videoHeight / videoWidth).toInt()
            } else {
                height = maxHeight
                width = (maxHeight.toLong() * videoWidth / videoHeight).toInt()
            }
        }
        setMeasuredDimension(width, height)
    }
}
