/*
 * Lays items out in three columns, where any position the adapter reports as a group item spans
 * the whole row and every other item takes one column.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import media.DeviceCapability

class AlbumGridlayoutManager(context: Context, private val adapter: DeviceCapability<*>) : GridLayoutManager(context, 3) {
    init {
        setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isGroupItem(position)) {
                    spanCount
                } else {
                    // 只占用1个单位（总共3份）
                    1
                }
            }
        })
    }
}
