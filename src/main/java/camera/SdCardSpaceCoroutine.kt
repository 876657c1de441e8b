/*
 * Passes a new SdCardSpaceCallback to jlCase.awaitSdCardSpace and returns the boolean that call
 * yields.
 */
package camera

internal suspend fun sdCardSpaceCoroutine(jlCase: JLCase): Boolean =
    jlCase.awaitSdCardSpace(SdCardSpaceCallback(jlCase))
