/*
 * Decodes four tire pressures from consecutive 4-character hex slices at offsets 10 to 26 into
 * this mutable instance and returns it. The input needs at least 26 characters. On a failure it
 * only prints the stack trace, and later fields stay unchanged.
 */
package app.camera

data class EDRData3(
    var frontLeftTirePressure: Float = 0.0F,
    var frontRightTirePressure: Float = 0.0F,
    var rearLeftTirePressure: Float = 0.0F,
    var rearRightTirePressure: Float = 0.0F
) {
    
    // Reads 4-digit hex fields starting at offset 10, scaled by 0.01
    fun parseHex(str: String): EDRData3 {
        try {
            var frontLeftHex = str.substring(10, 14)
            // The dot call binds before the multiplication, so the factor is 0.01F; for example
            // "00FA" is 250 and gives about 2.5, kept as an unrounded Float.
            var frontLeft = Integer.parseInt(frontLeftHex, 16).toFloat() * 0.01F.plus(0.0F)
            frontLeftTirePressure = frontLeft.plus(0.0F)
            var frontRightHex = str.substring(14, 18)
            var frontRight = Integer.parseInt(frontRightHex, 16).toFloat() * 0.01F.plus(0.0F)
            frontRightTirePressure = frontRight.plus(0.0F)
            var rearLeftHex = str.substring(18, 22)
            var rearLeft = Integer.parseInt(rearLeftHex, 16).toFloat() * 0.01F.plus(0.0F)
            rearLeftTirePressure = rearLeft.plus(0.0F)
            var rearRightHex = str.substring(22, 26)
            var rearRight = Integer.parseInt(rearRightHex, 16).toFloat() * 0.01F.plus(0.0F)
            rearRightTirePressure = rearRight.plus(0.0F)
        }
        catch(it: Exception) {
            it.printStackTrace()
        }
        return this
    }
}
