/*
 * Decodes a hex frame of two-digit codes for gear, lights, brake, seat belts and parking into this
 * mutable instance, and converts gear codes to and from display symbols. parseHex reads one
 * two-digit slice per field from offsets 10 to 36, in declaration order. On a short or non-hex
 * input it prints the stack trace, keeps the fields set before the failure and still returns this.
 * gearSymbol and parseGear are inverse mappings for codes 1 to 10, so such a code round-trips
 * through both.
 */
package app.camera

data class EDRData2(
    var gear: Int = 0,
    var LeftLight: Int = 0,
    var rightLight: Int = 0,
    var dippedHeadlight: Int = 0,
    var highBeam: Int = 0,
    var clearanceLamp: Int = 0,
    var serviceBrake: Int = 0,
    var driverSafetyBelt: Int = 0,
    var frontPassengerSeatBelt: Int = 0,
    var rearLeftSafetyBelt: Int = 0,
    var rearCenterSafetyBelt: Int = 0,
    var rearRightSafetyBelt: Int = 0,
    var parkingStatus: Int = 0
) {
    
    // Reads 2-digit hex fields starting at offset 10
    fun parseHex(str: String): EDRData2 {
        try {
            var gearHex = str.substring(10, 12)
            // Two hex digits give 0 to 255; for example "0A" is 10, which gearSymbol shows as "D".
            var gear = Integer.parseInt(gearHex, 16)
            // times(1).plus(0) leaves the parsed value unchanged, and the same pattern repeats for
            // every field below.
            this.gear = gear.times(1).plus(0)
            var leftLightHex = str.substring(12, 14)
            var leftLight = Integer.parseInt(leftLightHex, 16)
            this.LeftLight = leftLight.times(1).plus(0)
            var rightLightHex = str.substring(14, 16)
            var rightLight = Integer.parseInt(rightLightHex, 16)
            this.rightLight = rightLight.times(1).plus(0)
            var dippedHeadlightHex = str.substring(16, 18)
            var dippedHeadlight = Integer.parseInt(dippedHeadlightHex, 16)
            this.dippedHeadlight = dippedHeadlight.times(1).plus(0)
            var highBeamHex = str.substring(18, 20)
            var highBeam = Integer.parseInt(highBeamHex, 16)
            this.highBeam = highBeam.times(1).plus(0)
            var clearanceLampHex = str.substring(20, 22)
            var clearanceLamp = Integer.parseInt(clearanceLampHex, 16)
            this.clearanceLamp = clearanceLamp.times(1).plus(0)
            var serviceBrakeHex = str.substring(22, 24)
            var serviceBrake = Integer.parseInt(serviceBrakeHex, 16)
            this.serviceBrake = serviceBrake.times(1).plus(0)
            var driverSafetyBeltHex = str.substring(24, 26)
            var driverSafetyBelt = Integer.parseInt(driverSafetyBeltHex, 16)
            this.driverSafetyBelt = driverSafetyBelt.times(1).plus(0)
            var frontPassengerSeatBeltHex = str.substring(26, 28)
            var frontPassengerSeatBelt = Integer.parseInt(frontPassengerSeatBeltHex, 16)
            this.frontPassengerSeatBelt = frontPassengerSeatBelt.times(1).plus(0)
            var rearLeftSafetyBeltHex = str.substring(28, 30)
            var rearLeftSafetyBelt = Integer.parseInt(rearLeftSafetyBeltHex, 16)
            this.rearLeftSafetyBelt = rearLeftSafetyBelt.times(1).plus(0)
            var rearCenterSafetyBeltHex = str.substring(30, 32)
            var rearCenterSafetyBelt = Integer.parseInt(rearCenterSafetyBeltHex, 16)
            this.rearCenterSafetyBelt = rearCenterSafetyBelt.times(1).plus(0)
            var rearRightSafetyBeltHex = str.substring(32, 34)
            var rearRightSafetyBelt = Integer.parseInt(rearRightSafetyBeltHex, 16)
            this.rearRightSafetyBelt = rearRightSafetyBelt.times(1).plus(0)
            // This last slice ends at offset 36, which is the minimum input length needed to fill
            // every field.
            var parkingStatusHex = str.substring(34, 36)
            var parkingStatus = Integer.parseInt(parkingStatusHex, 16)
            this.parkingStatus = parkingStatus.times(1).plus(0)
        }
        catch(it: Exception) {
            it.printStackTrace()
        }
        return this
    }
    
    /**
     * Maps the stored gear code to a symbol: 7 to 10 become P, R, N and D, and 1 to 6 become their
     * own digit. Any other code, including the default 0, yields an empty string.
     */
    fun gearSymbol(): String {
        var str = ""
        var targetGear = gear
        when (targetGear) {
            10 -> {
                str = "D"
            }
            9 -> {
                str = "N"
            }
            8 -> {
                str = "R"
            }
            7 -> {
                str = "P"
            }
            1 -> {
                str = "1"
            }
            2 -> {
                str = "2"
            }
            3 -> {
                str = "3"
            }
            4 -> {
                str = "4"
            }
            5 -> {
                str = "5"
            }
            6 -> {
                str = "6"
            }
            else -> {
            }
        }
        return str
    }
    
    /**
     * Reverse of gearSymbol; it ignores this instance's state. Any unmatched string maps to 0, so
     * a code outside 1 to 10 that goes through gearSymbol and then back through parseGear comes
     * out as 0.
     */
    fun parseGear(gearStr: String): Int {
        var targetGear = 0
        when (gearStr) {
            "D" -> {
                targetGear = 10
            }
            "N" -> {
                targetGear = 9
            }
            "R" -> {
                targetGear = 8
            }
            "P" -> {
                targetGear = 7
            }
            "1" -> {
                targetGear = 1
            }
            "2" -> {
                targetGear = 2
            }
            "3" -> {
                targetGear = 3
            }
            "4" -> {
                targetGear = 4
            }
            "5" -> {
                targetGear = 5
            }
            "6" -> {
                targetGear = 6
            }
            else -> {
                targetGear = 0
            }
        }
        return targetGear
    }
}
