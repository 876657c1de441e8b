/*
 * Binds a media item to a full-width list row showing its size, creation time, a video badge and a
 * cover image. The cover source depends on the current device's chip type and on whether the item
 * is a video. Select mode shows or hides the checkbox, selection swaps its image, downloaded
 * toggles an icon, and setChecked does nothing.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.camera.core.ChipType
import casemanager.DeviceHolder
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import app.glide.loadImageWithPlaceholder
import app.utils.loadImage
import kotlinx.android.synthetic.main.view_list_media_file_item.view.*
import app.adapter.SelectableItemView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ListMediaFileItemView(context: Context) : ConstraintLayout(context), SelectableItemView<MediaItem> {

    /**
     * Uses the default locale and time zone, and mediaItemCreateTime goes through Date(long), so
     * it is read as epoch milliseconds.
     */
    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    override fun bindData(data: MediaItem) {
        viewSize.text = data.getSize(context)
        val date = Date(data.mediaItemCreateTime)
        viewDate.text = sdf.format(date)
        viewIsVideo.visibility = if (data.isMediaItemVideo()) View.VISIBLE else View.GONE

        val isJlChip: Boolean =
            DeviceHolder.caseInstance.currentChipType() == ChipType.JL
        var mediaItemThumbPath = data.mediaItemThumbPath
        val mediaItemPath = data.mediaItemPath
        // For a video on a JL chip, the thumbnail is used only if it passes the check below.
        // Otherwise a remote video gets a black placeholder, and a local one still loads its thumb
        // path.
        if (isJlChip && data.isMediaItemVideo()) {
            // 缩略图路径有效：非空白、与原文件路径不同，且为网络路径或本地文件存在
            if (!mediaItemThumbPath.isBlank() && !mediaItemThumbPath.equals(mediaItemPath, true) && (mediaItemThumbPath.startsWith("http", ignoreCase = true) || File(
                    mediaItemThumbPath
                ).exists())
            ) {
                if (mediaItemThumbPath.startsWith("http", ignoreCase = true)) {
                    if (AppContext.currentSetting.isNotEmpty()) {
                        // Appends the current setting as a uuid query, so a path ending in a.jpg
                        // ends in a.jpg?&uuid= followed by the setting. An empty setting leaves
                        // the path unchanged.
                        mediaItemThumbPath = "$mediaItemThumbPath?&uuid=${AppContext.currentSetting}"
                    }
                    viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
                } else {
                    viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
                }
            } else {
                // 没有有效缩略图且原文件为网络路径时，使用黑色占位图
                if (mediaItemPath.startsWith("http")) {
                    viewCover.setImageResource(R.drawable.shape_thumb_holder_black)
                } else {
                    viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
                }
            }
        } else {

            // This http check is case-sensitive, unlike the ignoreCase checks in the JL video
            // branch above, so a path starting with HTTP takes the local branch.
            if (mediaItemThumbPath.startsWith("http")) {
                if (AppContext.currentSetting.isNotEmpty()) {
                    mediaItemThumbPath = "$mediaItemThumbPath?&uuid=${AppContext.currentSetting}"
                }

                // In this branch only JL-chip photos with remote thumbnails use loadImage without
                // a placeholder; every other case uses loadImageWithPlaceholder.
                if (isJlChip && !data.isMediaItemVideo()) {
                    viewCover.loadImage(mediaItemThumbPath)
                } else {
                    viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
                }
            } else {
                viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
            }

        }
        println("dsuighfsyuidgfhsyuidfg  ListMediaFileItemView")
    }

    override fun setItemSelected(selected: Boolean) {
        if (selected) {
            viewCheckbox.setImageResource(R.mipmap.checkbox_1)
        } else {
            viewCheckbox.setImageResource(R.mipmap.checkbox_0)
        }
    }

    override fun setChecked(checked: Boolean) {

    }

    override fun setSelectMode(selectMode: Boolean) {
        viewCheckbox.visibility = if (selectMode) View.VISIBLE else View.GONE
        println("====view onSelectView=$selectMode")
    }

    override fun setDownloaded(downloaded: Boolean) {

        viewDownloadedIcon.visibility = if (downloaded) View.VISIBLE else View.GONE
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_list_media_file_item, this, true)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
