/*
 * Decodes nine one-byte status values from hex frame text into this mutable instance; parse fills
 * the fields in declaration order from consecutive two-character slices and returns the same
 * object.
 */
package app.camera

data class DeviceStatusData(
    var statusMCUUpdate: Int = 0,                    // MCU
    var deviceTypeConfigUpdate: Int = 0,
    var statusSOCUpdate: Int = 0,
    var statusLens: Int = 0,
    var statusSDCard: Int = 0,                      //StatusSDCard  SD卡状态
    var statusWifi: Int = 0,                        //StatusWiFi  WiFi状态
    var statusGPS: Int = 0,                         //StatusGPS  GPS状态
    var statusMCU: Int = 0,                         //StatusMCU  MCU
    var statusCAN: Int = 0,                         //StatusCAN  CAN的状态
) {
    // Reads one hex byte per field, starting at character 10 of the frame
    fun parse(str: String): DeviceStatusData {
        try {
            // Each slice is read as base 16, so "0A" at characters 10..11 gives 10 and "FF" gives
            // 255; the surrounding arithmetic leaves the value unchanged.
            this.statusMCUUpdate = 0 + (1 * str.substring(10, 12).toInt(16))
            this.deviceTypeConfigUpdate = 0 + (1 * str.substring(12, 14).toInt(16))
            this.statusSOCUpdate = 0 + (1 * str.substring(14, 16).toInt(16))
            this.statusLens = 0 + (1 * str.substring(16, 18).toInt(16))
            this.statusSDCard = 0 + (1 * str.substring(18, 20).toInt(16))
            this.statusWifi = 0 + (1 * str.substring(20, 22).toInt(16))
            this.statusGPS = 0 + (1 * str.substring(22, 24).toInt(16))
            this.statusMCU = 0 + (1 * str.substring(24, 26).toInt(16))
            // The last slice ends at character 28, so shorter text throws here or earlier and
            // leaves the later fields at their prior values.
            this.statusCAN = 0 + (1 * str.substring(26, 28).toInt(16))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }
}
