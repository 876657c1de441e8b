package com.renvofen.shhcdvcam.fourg

import android.content.Context
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult

/**
 * Adds an IMEI filter and a single delivery on top of the continuous scan.
 */
class FourGImeiBarcodeView(context: Context) : DecoratedBarcodeView(context) {

    // Scans continuously, skipping codes that are not an IMEI, and delivers only the first IMEI result
    override fun decodeSingle(callback: BarcodeCallback) {
        // Set once the first IMEI is accepted. After that, every later scan result is dropped, so
        // the callback's barcodeResult() fires at most once.
        var handled = false
        super.decodeContinuous(object : BarcodeCallback {
            override fun possibleResultPoints(resultPoints: List<ResultPoint>) =
                callback.possibleResultPoints(resultPoints)

            override fun barcodeResult(result: BarcodeResult) {
                if (handled) return
                if (parseImei(result.text) == null) {
                    // A code that is not an IMEI only updates the status text, and scanning keeps
                    // going.
                    setStatusText("请对准上方IMEI条形码，ICCID会自动忽略")
                    return
                }
                handled = true
                pause()
                callback.barcodeResult(result)
            }
        })
    }

    companion object {
        // Accepts a bare 14-17 digit code or an "IMEI:" labelled one; anything else yields null
        fun parseImei(raw: String?): String? {
            val value = raw?.trim() ?: return null
            // A trimmed code of 14 to 17 digits is returned as it is. For example, 15 digits pass,
            // but 13 or 18 digits fall through and are rejected.
            if (value.matches(Regex("[0-9]{14,17}"))) return value
            // The label is matched case-insensitively and may be followed by ':', '：' or '='. Only
            // the digits are returned.
            return Regex("(?i)^IMEI\\s*[:：=]\\s*([0-9]{14,17})$")
                .find(value)
                ?.groupValues
                ?.get(1)
        }
    }
}
