/*
 * Decodes a hex-encoded frame into speed, three accelerations and three angular velocities,
 * writing each into this mutable instance and returning the same instance. Fields are read in
 * order from fixed 4-character slices between offsets 10 and 38, so the input needs at least 38
 * characters. A short or non-hex input stops parsing at the first bad slice: earlier fields keep
 * their new values, later ones stay unchanged, and the only sign of failure is the printed stack
 * trace.
 */
package app.camera

import java.math.BigDecimal
import java.math.RoundingMode

data class EDRData1(
    var speed: Double = 0.0,
    var xAcceleration: Double = 0.0,
    var yAcceleration: Double = 0.0,
    var zAcceleration: Double = 0.0,
    var xAngularVelocity: Double = 0.0,
    var yAngularVelocity: Double = 0.0,
    var zAngularVelocity: Double = 0.0
) {
    // Reads 4-digit hex fields starting at offset 10 and scales them to physical units
    fun parseHex(str: String): EDRData1 {
        try {
            var speedHex = str.substring(10, 14)
            // Four hex digits give 0 to 65535, so speed ranges from 0.0 to 6553.5; for example
            // "03E8" is 1000 and gives 100.0.
            var speed = Integer.parseInt(speedHex, 16).toBigDecimal().multiply(BigDecimal("0.1"))
            // Unlike the other six fields, speed is not rounded to three decimal places.
            this.speed = speed.add(0.toBigDecimal()).toDouble()
            var xAccelHex = str.substring(14, 18)
            // For example "1000" is 4096, and 4096 times 0.000122 is 0.499712, which rounds
            // half-up to 0.5.
            var xAccel = Integer.parseInt(xAccelHex, 16).toBigDecimal().multiply(BigDecimal("0.000122"))
            this.xAcceleration = xAccel.setScale(3, RoundingMode.HALF_UP).toDouble()
            var yAccelHex = str.substring(18, 22)
            var yAccel = Integer.parseInt(yAccelHex, 16).toBigDecimal().multiply(BigDecimal("0.000122"))
            this.yAcceleration = yAccel.setScale(3, RoundingMode.HALF_UP).toDouble()
            var zAccelHex = str.substring(22, 26)
            var zAccel = Integer.parseInt(zAccelHex, 16).toBigDecimal().multiply(BigDecimal("0.000122"))
            this.zAcceleration = zAccel.setScale(3, RoundingMode.HALF_UP).toDouble()
            var xAngularHex = str.substring(26, 30)
            // For example "0064" is 100, and 100 times 0.0175 gives 1.75.
            var xAngular = Integer.parseInt(xAngularHex, 16).toBigDecimal().multiply(BigDecimal("0.0175"))
            this.xAngularVelocity = xAngular.setScale(3, RoundingMode.HALF_UP).toDouble()
            var yAngularHex = str.substring(30, 34)
            var yAngular = Integer.parseInt(yAngularHex, 16).toBigDecimal().multiply(BigDecimal("0.0175"))
            this.yAngularVelocity = yAngular.setScale(3, RoundingMode.HALF_UP).toDouble()
            var zAngularHex = str.substring(34, 38)
            var zAngular = Integer.parseInt(zAngularHex, 16).toBigDecimal().multiply(BigDecimal("0.0175"))
            this.zAngularVelocity = zAngular.setScale(3, RoundingMode.HALF_UP).toDouble()
        }
        catch(it: Exception) {
            it.printStackTrace()
        }
        return this
    }
}
