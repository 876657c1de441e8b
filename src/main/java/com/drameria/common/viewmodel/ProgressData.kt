package com.drameria.common.viewmodel

/**
 * What a ViewModel asks its screen's loading dialog to show: a message (string id, -1 for none),
 * how long before it times out (ms), and the message then shown (string id, -1 for none).
 */
data class ProgressData(
    val msgId: Int = -1,
    val timeOut: Long = 15000,
    val timeOutMsg: Int = -1
)
