/*
 * Holds one GPS fix: date and time parts, hemisphere flags, position, speed, heading, altitude and
 * satellite count. parseFrame overwrites these fields in place from fixed slices of a hex frame
 * string and returns the same object. formatDateTime then joins the stored date and time parts
 * into a single string.
 */
package app.camera

import java.math.BigDecimal
import java.math.RoundingMode

data class GpsInfoBean(
    var mYear: String = "",
    var mMonth: String = "",
    var mDay: String = "",
    var mHour: String = "",
    var mMinutes: String = "",
    var mSeconds: String = "",

    var nSind: String = "",
    var eWInd: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var speed: Float = 0f,
    var angle: Float = 0f,
    var altitude: Float = 0f,
    var satelliteNum: Int = 0,
    var mDateYMD: String = "",
    var mDateHMS: String = ""
) {

    // 按固定偏移从十六进制帧中解析各字段；出错时保留已解析的值
    fun parseFrame(frameStr: String): GpsInfoBean {
        try {
            // The year byte is an offset from 2000, so "18" (24) gives "2024".
            mYear = (2000 + frameStr.substring(10, 12).toInt(16)).toString()
            mMonth = (0 + frameStr.substring(12, 14).toInt(16)).toString()
            mDay = (0 + frameStr.substring(14, 16).toInt(16)).toString()
            // Hour, minute and second are sent one higher than their value, so "0D" (13) is stored
            // as "12".
            mHour = (-1 + frameStr.substring(16, 18).toInt(16)).toString()
            mMinutes = (-1 + frameStr.substring(18, 20).toInt(16)).toString()
            mSeconds = (-1 + frameStr.substring(20, 22).toInt(16)).toString()

            // A flag byte of 1 means south; any other value gives "N".
            nSind = if ((0 + frameStr.substring(22, 24).toInt(16)) == 1) "S" else "N"
            // Eight hex digits of millionths of a degree, shifted by 90 and rounded to 3 places,
            // so 120000000 gives 120.0 - 90 = 30.0.
            latitude = BigDecimal(frameStr.substring(24, 32).toInt(16))
                .multiply(BigDecimal("0.000001"))
                .subtract(BigDecimal(90)).setScale(3, RoundingMode.HALF_UP).toDouble()

            eWInd = if ((0 + frameStr.substring(32, 34).toInt(16)) == 1) "W" else "E"
            longitude = BigDecimal(frameStr.substring(34, 42).toInt(16))
                .multiply(BigDecimal("0.000001"))
                .subtract(BigDecimal(180)).setScale(3, RoundingMode.HALF_UP).toDouble()

            speed = 0 + frameStr.substring(42, 46).toInt(16) * 0.1f
            angle = 0 + frameStr.substring(46, 50).toInt(16) * 0.1f
            // Altitude is in tenths, offset by -10000, so a raw 100000 gives 0.0.
            altitude = -10000 + (frameStr.substring(50, 58).toInt(16)) * 0.1f
            satelliteNum = 0 + frameStr.substring(58, 60).toInt(16)
        } catch (e: Exception) { e.printStackTrace() }
        return this
    }

    fun formatDateTime(): String = "$mYear/$mMonth/$mDay $mHour:$mMinutes:$mSeconds"
}
