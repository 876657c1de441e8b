/*
 * Text span that hands clicks to the wrapped listener and paints its text blue, underlined only
 * while underlined is set.
 */
package app.dvr

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableLinkSpan(val mClickListener: View.OnClickListener) : ClickableSpan() {
    val linkColor = Color.BLUE
    var underlined = false

    override fun onClick(widget: View) {
        mClickListener.onClick(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = linkColor //设置文字颜色
        //设置是否有下划线
        ds.isUnderlineText = underlined
    }
}
