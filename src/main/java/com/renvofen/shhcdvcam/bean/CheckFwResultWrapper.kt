package com.renvofen.shhcdvcam.bean

/** The firmware server's answer in its enveloped form: a code, a message and the result. */
data class CheckFwResultWrapper(
    var code: Int = -1,
    var msg: String = "",
    var data: CheckFwResult = CheckFwResult(),
)
