/*
 * Returns the version string reported by the case that DeviceHolder currently holds, which may be
 * null.
 */
package com.renvofen.shhcdvcam.viewmodel

import casemanager.DeviceHolder

internal suspend fun resolveProtocolName(): String? =
        DeviceHolder.caseInstance.getVersionAsync()
