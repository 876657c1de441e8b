/*
 * Decodes five one-byte control values from hex frame text into this mutable instance, which parse
 * returns for chaining.
 */
package app.camera

data class DeviceControlData(
    var statusQuery: Int = 0,
    var updateMCU: Int = 0,
    var deviceTypeConfigUpdate: Int = 0,
    var updateSOC: Int = 0,
    var realTimeEDRData: Int = 0,
) {
    // Reads one hex byte per field, starting at character 10 of the frame
    fun parse(str: String): DeviceControlData {
        // On short or non-hex input, fields set before the failure keep their new values, the rest
        // keep their old ones, and the error is only printed.
        try {
            this.statusQuery = 0 + (1 * str.substring(10, 12).toInt(16))
            this.updateMCU = 0 + (1 * str.substring(12, 14).toInt(16))
            this.deviceTypeConfigUpdate = 0 + (1 * str.substring(14, 16).toInt(16))
            this.updateSOC = 0 + (1 * str.substring(16, 18).toInt(16))
            this.realTimeEDRData = 0 + (1 * str.substring(18, 20).toInt(16))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }
}
