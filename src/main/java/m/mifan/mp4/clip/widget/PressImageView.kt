/*
 * Dims any view it is attached to to half opacity while a finger is down and restores full opacity
 * on release or cancel; the view subclass installs this handler on itself.
 */
package m.mifan.mp4.clip.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

open class PressImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {


    init {
        // Without this, a non-clickable image view's default touch handling rejects the down
        // event, so the up event never arrives and the view would stay dimmed.
        isClickable = true
        setOnTouchListener { v, event -> onPressTouch(v, event) }
    }

    companion object {
        // 按下时半透明，抬起或取消时恢复；不消费事件
        fun onPressTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.alpha = 0.5f
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.alpha = 1.0f
                }
            }
            return false
        }
    }
}
