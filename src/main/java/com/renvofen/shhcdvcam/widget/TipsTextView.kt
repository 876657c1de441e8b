/*
 * Shows a tip from a resource or a string, then hides it by setting it to GONE after the given
 * delay. Every show cancels any pending hide, so the latest call's timer wins, and detaching drops
 * the pending hide.
 */
package com.renvofen.shhcdvcam.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class TipsTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val hideRunnable = Runnable {
        visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(hideRunnable)
    }

    fun showTextResource(resId: Int, showTime: Long) {
        setText(resId)
        visibility = View.VISIBLE
        // Restarts the timer: showing for 3000 ms, then again 1000 ms later for 2000 ms, hides
        // 3000 ms after the first call.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, showTime)
    }

    fun showTextMessage(tips: String, showTime: Long) {
        text = tips
        visibility = View.VISIBLE
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, showTime)
    }
}
