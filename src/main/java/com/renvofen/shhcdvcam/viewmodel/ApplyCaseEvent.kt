/*
 * Switches the service to video case mode, passing the background flag of the event; any event
 * that is not a BackgroundEvent fails the cast.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.camera.core.CaseMode
import app.shutter.ShutterEvent
import app.utils.getService

internal suspend fun SettingsViewModel.applyCaseEvent(
    caseEvent: ShutterEvent
) {
    if ((caseEvent as ShutterEvent.BackgroundEvent).inBackground) {
        getService().setModeAsync(CaseMode.CASE_MODE_VIDEO, true)
    } else {
        getService().setModeAsync(CaseMode.CASE_MODE_VIDEO, false)
    }
}
