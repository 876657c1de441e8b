/*
 * Checks whether the case held by DeviceHolder supports its protocol. A stub case gives false and
 * a JLCase is asked directly. Any other case passes only when startAsync succeeds with true data,
 * and errors other than cancellation give false.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.camera.core.StubCaseRepository
import camera.JLCase
import casemanager.DeviceHolder
import java.util.concurrent.CancellationException

internal suspend fun probeCurrentProtocol(): Boolean = try {
        val currentCase = DeviceHolder.caseInstance
        when (currentCase) {
            is StubCaseRepository -> false
            is JLCase -> currentCase.isProtocolSupportedAsync()
            else -> {
                val result = currentCase.startAsync()
                result.isSuccess() && result.dataValue
            }
        }
    } catch (e: CancellationException) {
        throw e // 协程取消正常传播
    } catch (e: Exception) {
        false
    }
