/*
 * Holds a shutter action's outcome, mode and error code, plus delay, stage and label fields that
 * stay mutable after construction.
 */
package app.shutter

import app.camera.core.CaseMode
import app.camera.core.ShutterAction

class ShutterResult(val action: ShutterAction, val success: Boolean, val mode: CaseMode, val errorCode: Int = -1) {

    val isSuccess: Boolean get() = success

    var delay = 0

    var stage = 0

    var label = ""

    override fun toString(): String {
        // errorCode and the mutable fields are left out of this text.
        return "ShutterResult[action=${action},success=${success},caseMode=${mode}]"
    }
}
