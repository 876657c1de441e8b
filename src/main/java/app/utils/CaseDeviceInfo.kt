package app.utils

import app.camera.core.FeatureFlags
import com.drameria.common.viewmodel.BaseViewModel

/**
 * The connected camera's lens as the player screens read it: cameraType is the case's errorCode
 * (1, 2 or 3 for a front-only camera), cameraId its camera name, cameraCount one per RTSP stream.
 */
data class CaseDeviceInfo(val cameraType: Int, val cameraId: String, val cameraCount: Int)

val BaseViewModel.deviceInfo: CaseDeviceInfo
    get() = getService().let { CaseDeviceInfo(it.errorCode, it.cameraName, FeatureFlags.modes.size) }
