package app.camera

data class DeviceMD5Data(
    var status: Int = 0,
    var msd5Str: String = "",
) {
    // Status is one hex byte at character 10, followed by 64 characters of digest text
    fun parse(str: String): DeviceMD5Data {
        // Needs at least 76 characters; on a shorter frame, status may be set while msd5Str keeps
        // its old value.
        try {
            this.status = 0 + (1 * str.substring(10, 12).toInt(16))
            this.msd5Str = str.substring(12, 76)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }
}
