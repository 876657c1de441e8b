/*
 * Shows a group heading as a row of bold black text set to the group's title. The selection,
 * check, select-mode and downloaded callbacks from SelectableItemView do nothing here.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.renvofen.shhcdvcam.bean.GroupItem
import app.ui.dpToPixels
import app.adapter.SelectableItemView

class GroupItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatTextView(context, attrs, defStyleAttr), SelectableItemView<GroupItem> {

    override fun bindData(data: GroupItem) {

        text = data.title
    }

    init {
        // Vertical padding is 10dp and horizontal padding is 5dp, both converted to pixels before
        // setPadding.
        val p_h = dpToPixels(10F)
        val p_w = dpToPixels(5F)
        setPadding(p_w,p_h,p_w,p_h)
        setTextColor(Color.BLACK)
        paint.isFakeBoldText = true

    }

    override fun setItemSelected(selected: Boolean) {
    }

    override fun setChecked(checked: Boolean) {
    }

    override fun setSelectMode(selectMode: Boolean) {
    }

    override fun setDownloaded(downloaded: Boolean) {
    }
}
