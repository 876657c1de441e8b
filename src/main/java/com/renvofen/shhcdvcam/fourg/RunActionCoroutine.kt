/*
 * Runs a suspending action, shows a network error toast when it fails, and always dismisses the
 * dialog and clears the busy flag.
 */
package com.renvofen.shhcdvcam.fourg

import androidx.appcompat.app.AlertDialog
import app.fourg.ErrorMessages
import java.util.concurrent.CancellationException

class RunActionCoroutine(
    private val activity: FourGActivity,
    private val message: String,
    private val finish: Boolean,
    private val dialog: AlertDialog,
    private val block: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation ends the action silently; other failures are reported
            if (e !is CancellationException) {
                // The stored message goes to ErrorMessages along with the exception to build the
                // toast text.
                FourGActivity.showToastBridge(activity, ErrorMessages.networkErrorMessage(e, message))
                // With finish set, a failed action also closes the activity.
                if (finish) activity.finish()
            }
        } finally {
            // This runs on success, failure and cancellation alike, so the dialog and busy state
            // are always cleared.
            dialog.dismiss()
            FourGActivity.setBusy(activity, false)
        }
    }
}
