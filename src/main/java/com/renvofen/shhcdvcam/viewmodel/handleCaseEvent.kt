/*
 * Maps a shutter data event to a video start or stop result, then starts or stops the record timer
 * to match.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.camera.core.CaseMode
import app.camera.core.ShutterAction
import app.shutter.ShutterEvent
import app.shutter.ShutterResult

/**
 * 处理车机事件
 * @param caseEvent ShutterEvent
 */
internal suspend fun ControlViewModel.handleCaseEvent(caseEvent: ShutterEvent) {
    // Only "1" starts; any other data stops, and a non-DataEvent throws here.
    val isOK = (caseEvent as ShutterEvent.DataEvent).data == "1"
    val action = if (isOK) ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop
    event.onShutterResult(ShutterResult(action, true, CaseMode.CASE_MODE_VIDEO, -1))
    if (isOK) {
        if (recTimer.isRunning().not()) {
            recTimer.start()
        }
    } else {
        stopRecTime()
    }
}
