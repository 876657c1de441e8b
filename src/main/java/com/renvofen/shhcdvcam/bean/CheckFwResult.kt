package com.renvofen.shhcdvcam.bean

/** The firmware server's answer for one camera model: the newest version, where to download it and its MD5. */
data class CheckFwResult(
    var version: String = "",
    var url: String = "",
    var md5: String = "",
)

/** The same answer wrapped in the server's status envelope. */
data class CheckFwResultWrapper(
    var code: Int = 0,
    var msg: String = "",
    var data: CheckFwResult? = null,
)
