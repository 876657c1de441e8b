/*
 * Binds a media item to a square grid cell showing its size, creation time, a video badge and a
 * cover image. The cover is chosen by chip type, media kind and whether the thumbnail is valid.
 * onMeasure makes the height equal the width, and leaving select mode also resets the checkbox to
 * its unselected image.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.camera.core.ChipType
import casemanager.DeviceHolder
import com.drameria.acase.bean.MediaItem
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import app.glide.loadImageWithPlaceholder
import app.utils.loadImage
import kotlinx.android.synthetic.main.view_media_file_item.view.*
import app.adapter.SelectableItemView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class MediaFileItemView(context: Context) : ConstraintLayout(context), SelectableItemView<MediaItem> {

    val sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm")

    override fun bindData(data: MediaItem) {
        viewSize.text = data.getSize(context)
        val date = Date(data.mediaItemCreateTime)
        viewDate.text = sdf.format(date)
        viewIsVideo.visibility = if (data.isMediaItemVideo()) View.VISIBLE else View.GONE

        val isJlChip: Boolean = DeviceHolder.caseInstance.currentChipType() == ChipType.JL
        var mediaItemThumbPath = data.mediaItemThumbPath
        val mediaItemPath = data.mediaItemPath
        // 缩略图路径有效：非空白、与原文件路径不同，且为网络路径或本地文件存在
        val hasValidThumb = !mediaItemThumbPath.isBlank() && !mediaItemThumbPath.equals(mediaItemPath, true) && (mediaItemThumbPath.startsWith("http", ignoreCase = true) || File(
                mediaItemThumbPath
            ).exists())
        // For example, a JL video whose thumb is an existing local file loads it here. A thumb
        // equal to the media path (ignoring case), or a local thumb file that is missing, fails
        // hasValidThumb and falls through to the checks below.
        if (isJlChip && data.isMediaItemVideo() && hasValidThumb) {
            if (mediaItemThumbPath.startsWith("http", ignoreCase = true)) {
                if (AppContext.currentSetting.isNotEmpty()) {
                    // Appends the current setting as a uuid query, so a path ending in a.jpg ends
                    // in a.jpg?&uuid= followed by the setting. An empty setting leaves it
                    // unchanged.
                    mediaItemThumbPath = "$mediaItemThumbPath?&uuid=${AppContext.currentSetting}"
                }
                viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
            } else {
                viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
            }
        } else if (isJlChip && data.isMediaItemVideo() && mediaItemPath.startsWith("http")) {
            // 没有有效缩略图且原文件为网络路径时，使用黑色占位图
            viewCover.setImageResource(R.drawable.shape_thumb_holder_black)
        } else {

            // Reached for non-JL chips, for JL photos, and for JL videos that have no valid thumb
            // and a media path not starting with http. This http check is case-sensitive.
            if (mediaItemThumbPath.startsWith("http")) {
                if (AppContext.currentSetting.isNotEmpty()) {
                    mediaItemThumbPath = "$mediaItemThumbPath?&uuid=${AppContext.currentSetting}"
                }

                // Within this branch, only JL photos skip the placeholder loader.
                if (isJlChip && !data.isMediaItemVideo()) {
                    viewCover.loadImage(mediaItemThumbPath)
                } else {
                    viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
                }
            } else {
                viewCover.loadImageWithPlaceholder(mediaItemThumbPath)
            }

        }
    }

    override fun setChecked(checked: Boolean) {

    }


    override fun setItemSelected(selected: Boolean) {
        if (selected) {
            viewCheckbox.setImageResource(R.mipmap.checkbox_1)
        } else {
            viewCheckbox.setImageResource(R.mipmap.checkbox_0)
        }
    }

    override fun setSelectMode(selectMode: Boolean) {
        viewCheckbox.visibility = if (selectMode) View.VISIBLE else View.GONE
        println("====view onSelectView=$selectMode")
        // Clearing the selected image here means the checkbox shows unselected when select mode
        // turns on again.
        if (!selectMode) {
            setItemSelected(false)
        }
    }

    /**
     * Measures the children at an exact height equal to the given width, then sets the final size,
     * so a 300px-wide cell becomes 300 by 300 whatever the height spec says.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)  // 宽度
        val height = width  // 高度等于宽度，保持1:1
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun setDownloaded(downloaded: Boolean) {
        viewDownloadedIcon.visibility = if (downloaded) View.VISIBLE else View.GONE
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_media_file_item, this, true)
    }
}
