/*
 * Polls the device with a clamped index and, on success, stores it as camera name and boot status,
 * then sleeps 350 ms.
 */
package app.device

import app.api.ApiResult

class RandomSleepRetry(
        private val start: Int,
        private val caseRef: GkCase
    ) : Function0<ApiResult<Boolean>> {

        override fun invoke(): ApiResult<Boolean> {
            // With pageCount 2, start 5 clamps to 1; with pageCount 0 or 1 the index is always 0.
            val commandType = start.coerceIn(0, (caseRef.pageCount - 1).coerceAtLeast(0))
            val ok = caseRef.pollDeviceStatic(commandType)
            if (ok) {
                caseRef.setCameraName(commandType.toString())
                caseRef.setBootStatus(commandType)
                Thread.sleep(350L)
            }
            return caseRef.wrapResultStatic(ok)
        }
    }
