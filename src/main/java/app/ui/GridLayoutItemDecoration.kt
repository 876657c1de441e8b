/*
 * Splits the horizontal gap so that every column gets the same total inset, and adds a vertical
 * gap above every row except the first.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Gaps (pixels) between the cells of a grid: none on the outer edges. */
class GridLayoutItemDecoration(
    private val itemHorizontalSpace: Int = 0,
    private val itemVerticalSpace: Int = 0
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        // With spanCount 3 and a space of 30, the columns get left/right insets of 0/20, 10/10 and
        // 20/0, so every gap between cells is 30.
        outRect.left = column * itemHorizontalSpace / spanCount
        outRect.right = itemHorizontalSpace - (column + 1) * itemHorizontalSpace / spanCount
        outRect.top = if (position >= spanCount) itemVerticalSpace else 0
    }
}
