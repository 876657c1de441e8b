/*
 * Restarts JLCase preview by switching the case to video mode and returning the switch result.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.api.ApiResult
import app.camera.core.CaseMode
import camera.JLCase

internal suspend fun restartJlPreview(jlCase: JLCase): ApiResult<Boolean> =
    jlCase.switchCaseMode(CaseMode.CASE_MODE_VIDEO, true)
