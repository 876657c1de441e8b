/*
 * Decodes a hex-encoded frame into a steering angle and two pedal readings. It writes the results
 * into this same object and returns it, so the call can be chained.
 */
package app.camera

import java.math.BigDecimal
import java.math.RoundingMode

data class EdrPedalData(
    var angle: Float = 0f,
    var brakePedal: Float = 0f,
    var acceleratorPedal: Float = 0f
) {


    // 解析原始数据
    fun parseHexData(data: String): EdrPedalData {
        try {

            //方向盘
            var hexStr: String = data.substring(10, 14)
            // Characters 10–13 give a 16-bit raw angle. For example, "2A30" is 10800, which times
            // 0.1 is 1080.0, and minus 1080 gives 0.0.
            var decimalValue = (hexStr.toInt(16))
            var decimal: BigDecimal = decimalValue.toBigDecimal().times(BigDecimal(0.1))
            decimal = decimal.subtract(BigDecimal(1080))
            // BigDecimal(0.1) carries the double's binary error, so rounding HALF_UP to one
            // decimal gives the final value.
            decimal = decimal.setScale(1, RoundingMode.HALF_UP)
            angle = decimal.toFloat()

            //加速踏板
            hexStr = data.substring(14, 16)
            // Each pedal is a single byte, so values run from 0 to 255 with no scaling.
            decimalValue = (hexStr.toInt(16))
            acceleratorPedal = decimalValue * 1.0f + 0

            //刹车踏板
            hexStr = data.substring(16, 18)
            decimalValue = (hexStr.toInt(16))
            brakePedal = decimalValue * 1.0f + 0


        } catch (e: Exception) {
            // On a short or invalid string, fields parsed before the failure keep their new values
            // and later ones keep their old values.
            e.printStackTrace()
        }
        return this
    }

    override fun toString(): String {
        return "EDRData4(angle=$angle, brakePedal=$brakePedal, acceleratorPedal=$acceleratorPedal)"
    }


}
