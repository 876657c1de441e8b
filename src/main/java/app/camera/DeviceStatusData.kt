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
        // Fields fill in frame order from characters 10 to 28; a shorter frame or a bad hex pair
        // leaves the later fields as they were.
        try {
            val substring1 = str.substring(10, 12)
            // Each byte yields 0–255, e.g. "0A" gives 10.
            this.statusMCUUpdate = 0 + (1 * substring1.toInt(16))
            val substring2 = str.substring(12, 14)
            this.deviceTypeConfigUpdate = 0 + (1 * substring2.toInt(16))
            val substring3 = str.substring(14, 16)
            this.statusSOCUpdate = 0 + (1 * substring3.toInt(16))
            val substring4 = str.substring(16, 18)
            this.statusLens = 0 + (1 * substring4.toInt(16))
            val substring5 = str.substring(18, 20)
            this.statusSDCard = 0 + (1 * substring5.toInt(16))
            val substring6 = str.substring(20, 22)
            this.statusWifi = 0 + (1 * substring6.toInt(16))
            val substring7 = str.substring(22, 24)
            this.statusGPS = 0 + (1 * substring7.toInt(16))
            val substring8 = str.substring(24, 26)
            this.statusMCU = 0 + (1 * substring8.toInt(16))
            val substring9 = str.substring(26, 28)
            this.statusCAN = 0 + (1 * substring9.toInt(16))
        } catch (e: Exception) {
            // Errors are only printed; callers get this back and cannot tell a partial parse.
            e.printStackTrace()
        }
        return this
    }
}
