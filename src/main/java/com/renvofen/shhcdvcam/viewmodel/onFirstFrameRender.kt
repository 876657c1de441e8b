/*
 * After a 300 ms wait, dismisses the dialog and clears isInit.
 */
package com.renvofen.shhcdvcam.viewmodel

import kotlinx.coroutines.delay

internal suspend fun ControlViewModel.onFirstFrameRender() {
    delay(300)
    println("========== onFirstFrameRender  dismissDialog()")
    dismissDialog()
    isInit = false
}
