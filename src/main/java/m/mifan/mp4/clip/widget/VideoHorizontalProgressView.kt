/*
 * Draws one rounded thumb that slides horizontally according to a percentage progress between 0
 * and 100. Progress is set either directly through setProgressByTime, or by a poll that
 * startTicking runs once a second against an attached PlaybackSource's position and duration.
 * Every progress change triggers a redraw. The thumb's size, corner radius and colour come from
 * styled attributes read at construction.
 */
package m.mifan.mp4.clip.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import m.mifan.mp4.clip.R

class VideoHorizontalProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var progress = 0f
        set(value) {
            // Only the upper bound is enforced, so 150 is stored as 100 while negative values pass
            // through unchanged.
            field = value.coerceAtMost(maxProgress)
            invalidate()
        }
    private var maxProgress = 100f
    var leftSpace = 0f
    var rightSpace = 0f
    var maxWidth = 0f
    var playDuration: PlaybackSource? = null

    private val paint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
    }
    private var cornerRadius: Float = 0f
    private var thumbSize: Float = 5f
    private var thumbColor: Int = Color.WHITE

    interface PlaybackSource {

        val duration: Long

        val position: Long
    }

    init {
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.VideoHorizontalProgressView,
            defStyleAttr,
            0
        )
        thumbSize =
            attributes.getDimension(R.styleable.VideoHorizontalProgressView_thumbSize, thumbSize)
        cornerRadius = attributes.getDimension(
            R.styleable.VideoHorizontalProgressView_cornerRadius,
            cornerRadius
        )
        thumbColor =
            attributes.getColor(R.styleable.VideoHorizontalProgressView_thumbColor, thumbColor)
        paint.color = thumbColor
        attributes.recycle()
    }

    private val ticker = object : Runnable {
        override fun run() {
            tick(this@VideoHorizontalProgressView)
            postDelayed(this, 1000L) // 每秒更新一次进度
        }
    }

    // 启动滴答
    fun startTicking() {
        // Removing first means repeated start calls never leave two tickers posting in parallel.
        removeCallbacks(ticker)
        post(ticker)
    }

    // 停止滴答
    fun stopTicking() {
        removeCallbacks(ticker)
    }

    // 更新进度
    fun updateProgress() {
        playDuration?.apply {
            // For example, position 30000 of duration 120000 gives 25. A zero duration gives
            // Infinity, which the setter caps at 100.
            progress = (position.toFloat() / duration) * 100
            invalidate()
        }
    }

    // 外部可调用方法以设置进度
    fun setProgressByTime(position: Long, duration: Long) {
        progress = (position.toFloat() / duration) * 100
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // When rightSpace is set, maxWidth becomes rightSpace minus thumbSize, otherwise width
        // minus thumbSize. With width 400, thumbSize 5 and rightSpace 0, maxWidth is 395, so
        // progress 50 puts the thumb at leftSpace plus 197.5, capped at 395.
        val roundSpace = if (rightSpace > 0) width - rightSpace else 0f

        // 计算滑块可移动的最大距离
        maxWidth = (width - roundSpace - thumbSize)

        // 计算并绘制圆角滑块
        val dotX = (leftSpace + progress / maxProgress * maxWidth).coerceAtMost(maxWidth)
        val dotY = 0f

        canvas.drawRoundRect(
            dotX, dotY, dotX + thumbSize, height.toFloat(),
            cornerRadius, cornerRadius, paint
        )
    }

    companion object {
        private fun tick(instance: VideoHorizontalProgressView) {
            instance.updateProgress()
        }
    }
}
