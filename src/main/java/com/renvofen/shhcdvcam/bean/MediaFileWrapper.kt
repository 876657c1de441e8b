package com.renvofen.shhcdvcam.bean

import android.net.Uri

/** One video in a player's playlist: where it is, when it was recorded (ms) and how long it runs (s). */
data class MediaFileWrapper(
    val filePath: String,
    val thumbPath: String,
    val date: Long,
    val duration: Int,
    val fileName: String,
    val uri: Uri? = null,
)
