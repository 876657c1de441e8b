package com.renvofen.shhcdvcam.bean

/** The firmware server's answer for one camera model: the latest version, where to get it, its MD5. */
data class CheckFwResult(
    var version: String = "",
    var url: String = "",
    var md5: String = "",
)
