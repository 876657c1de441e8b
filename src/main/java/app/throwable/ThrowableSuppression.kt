/*
 * Routes suppressed-exception handling through Throwable.addSuppressed and Throwable.suppressed
 * when the SDK level is at least 19 or cannot be read. Otherwise it defers to the l_2 superclass.
 */
package app.throwable

import od.l_2

open class ThrowableSuppression : l_2() {
    override fun a(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    override fun d(exception: Throwable): List<Throwable> {
        if (isAtLeastSdk(19)) {
            return exception.suppressed.asList()
        } else {
            return super.d(exception)
        }
    }
    /**
     * Unknown counts as new enough. With 19 as the version, a null or 21 returns true, and 18
     * returns false.
     */
    fun isAtLeastSdk(version: Int): Boolean {
        val sdk = SdkInt.sdkVersion
        return sdk == null || sdk >= version
    }

    object SdkInt {

        // Read reflectively so this also runs where android.os.Build is absent
        @JvmField
        val sdkVersion: Int? = run {
            // Yields null when the field is missing, is not an Int, or is not positive.
            val sdkInt = runCatching {
                Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null)
            }.getOrNull()
            if (sdkInt is Int) {
                sdkInt
            } else {
                null
            }?.takeIf { it > 0 }
        }
    }
}
