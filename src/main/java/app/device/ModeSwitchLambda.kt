/*
 * Moves the case into or out of settings mode, stopping recording on entry and restarting it on
 * exit, and sets caseMode to the target only when the switch reports success.
 */
package app.device

import app.api.ApiResult
import app.camera.core.CaseMode

class ModeSwitchLambda(
    private val target: CaseMode,
    private val caseRef: GkCase
) : Function0<ApiResult<Boolean>> {

    override fun invoke(): ApiResult<Boolean> {
        val ok = when (target) {
            // If recording was on, it must stop first; a failed stop leaves the paused flag set
            // and skips ENTER_SET, while a successful stop clears the flag.
            CaseMode.CASE_MODE_SETTING_IN, CaseMode.CASE_MODE_SETUP -> {
                caseRef.pausedBeforeSettings = caseRef.device.workState.isRecording
                caseRef.setPausedRecording(caseRef.pausedBeforeSettings)
                (!caseRef.pausedBeforeSettings || caseRef.device.setRecording(false)).also { started ->
                    if (started) {
                        caseRef.setPausedRecording(false)
                    }
                } && caseRef.device.setWorkMode("ENTER_SET")
            }

            // NORM_REC is sent before any restart, recording restarts only if it was paused on
            // entry, a restart restores the saved state, and the pause marker is always cleared.
            CaseMode.CASE_MODE_SETTING_OUT -> {
                val mode = caseRef.device.setWorkMode("NORM_REC")
                val recording = !caseRef.pausedBeforeSettings || caseRef.device.setRecording(true)
                if (recording && caseRef.pausedBeforeSettings) {
                    caseRef.applyRecordingState(true, caseRef.savedRecordingState)
                }
                caseRef.pausedBeforeSettings = false
                mode && recording
            }

            else -> true
                    }
            if (ok) {
                caseRef.caseMode = target
            }
            return caseRef.wrapResultStatic(ok)
        }
    }
