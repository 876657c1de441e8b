/*
 * Spaces every child except GroupItemView views: with padding 10, each gets 10 left, 5 right, 10
 * bottom and nothing on top.
 */
package app.media.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.shhcdvcam.adapter.GroupItemView

class SpacingItemDecoration(
    private val padding: Int,
    private val spanCount: Int = 3 // 列数
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // GroupItemView children keep the offsets set by the base call, which are zero.
        if (view !is GroupItemView) {
            outRect.left = padding
            outRect.right = padding / 2
            outRect.bottom = padding
        }
    }
}
