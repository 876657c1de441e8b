/*
 * Runs a form task on the given values, dismissing the form dialog on success and showing a
 * network-error toast on any other exception. Cancellation is swallowed, and the finally block
 * always closes the progress dialog and clears the busy state.
 */
package com.renvofen.shhcdvcam.fourg

import androidx.appcompat.app.AlertDialog
import app.fourg.ErrorMessages
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun dialogTaskCoroutine(
    task: suspend (List<String>) -> Unit,
    values: List<String>,
    dialogRef: Ref.ObjectRef<AlertDialog?>,
    action: String,
    activity: FourGActivity,
    progressDialog: AlertDialog,
) {
    try {
            task(values)
            // The form dialog is a lateinit local captured by reference.
            (dialogRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")).dismiss()
        } catch (error: CancellationException) {
            // Cancellation is ignored; the finally block still cleans up.
        } catch (error: Exception) {
            // Every action that starts with the login prefix shares one message, and any unmatched
            // action gets the failure suffix appended.
            val message = when {
                action.startsWith("登录设备") -> ("设备登录失败")
                action == "修改设备资料" -> "设备资料保存失败"
                else -> action + "失败"
            }
            activity.showToast(ErrorMessages.networkErrorMessage(error, message))
        } finally {
            progressDialog.dismiss()
            activity.setBusy(false)
        }
}
