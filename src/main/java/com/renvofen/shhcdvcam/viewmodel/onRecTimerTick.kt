/*
 * Handles a record timer tick: resolves the loop length, reports elapsed time, and stops at the
 * loop limit.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.utils.getService
import camera.JLCase

internal suspend fun ControlViewModel.onRecTimerTick(isRec: Boolean, count: Int) {
    if (!isRec) return
    // Fetched from the service while recordLoopTimeSec is not positive, then cached.
    var maxTime = if (recordLoopTimeSec > 0) {
        recordLoopTimeSec
    } else {
        getService().getMaxLoopRecordTime().dataValue.toInt()
            .also { recordLoopTimeSec = it }
    }

    var currentCount = count

    // On the first non-JLCase tick the count is reseeded from getBatteryAsync; a negative value
    // stops recording instead.
    if (isFirst && getService() !is JLCase) {
        currentCount = getService().getBatteryAsync().dataValue.toInt()
            .let { if (it < 0) -1 else it }

        if (currentCount < 0) {
            stopRecTime()
            return
        }

        recTimer.count = currentCount
    }

    event.onRecTime(currentCount, maxTime, isFirst)
    isFirst = false

    if (maxTime > 0 && count >= maxTime) {
        stopRecTime()
        refreshLoopTime()
    }
}
