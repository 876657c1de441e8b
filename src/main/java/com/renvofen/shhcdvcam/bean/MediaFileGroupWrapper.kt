package com.renvofen.shhcdvcam.bean

/** The playlist's videos of one day: the day as "M/d", its year, and the videos in order. */
data class MediaFileGroupWrapper(
    val dateDay: String,
    val dateYear: String,
    val itemList: MutableList<MediaFileWrapper>,
)
