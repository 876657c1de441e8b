package com.renvofen.shhcdvcam.viewmodel

import app.api.ApiResult
import app.camera.core.CaseMode
import app.utils.getService

// Requests the video case mode from the camera service while loading preferences
internal suspend fun SettingsViewModel.loadCaseModeVideo(): ApiResult<Boolean> = getService().requestCaseMode(CaseMode.CASE_MODE_VIDEO, true)
