package com.renvofen.shhcdvcam.viewmodel

// True if the value consists only of digits and dots
internal object FirmwareNumericCheck : Function1<String, Boolean> {
    override fun invoke(value: String): Boolean {
        for (element in value) {
            // ':' follows '9', so this range is exactly '0' through '9'.
            if (!(('0' <= element && element < ':') || element == '.')) {
                return false
            }
        }
        // Empty input returns true.
        return true
    }
}
