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
            val substring = str.substring(10, 12)
            this.status = 0 + (1 * substring.toInt(16))
            val substring1 = str.substring(12, 76)
            this.msd5Str = substring1
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }
}
