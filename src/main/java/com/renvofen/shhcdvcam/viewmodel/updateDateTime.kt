/*
 * Formats a timestamp with sdf and passes the text to event.onDateTime.
 */
package com.renvofen.shhcdvcam.viewmodel

internal suspend fun ControlViewModel.updateDateTime(time: Long) {
    val currentDateTime = sdf.format(time)
    event.onDateTime(currentDateTime)
}
