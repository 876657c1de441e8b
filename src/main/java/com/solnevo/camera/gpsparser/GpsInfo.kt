package com.solnevo.camera.gpsparser

/**
 * One GPS fix of a recording, read from one record of the GPS track that GPSParser extracts (an
 * NMEA RMC sentence, with or without its "$GPRMC" tag): time, status ('A' valid, 'V' void),
 * latitude ddmm.mmmm and N/S, longitude dddmm.mmmm and E/W, speed in knots, course in degrees,
 * date. An empty or unreadable record is an empty fix.
 */
class GpsInfo(record: String = "") {
    var status: Char = 'V'
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /** Knots; callers multiply by 1.852 for km/h. */
    var speed: Double = 0.0
    /** Course over ground, degrees clockwise from north. */
    var angle: Float = 0f
    var time: String = ""
    var date: String = ""

    init {
        val fields = record.trim().split(',').let { if (it.firstOrNull()?.startsWith("$") == true) it.drop(1) else it }
        if (fields.size >= 6) {
            time = fields[0]
            status = fields[1].firstOrNull() ?: 'V'
            latitude = toDegrees(fields[2], 2) * if (fields[3].equals("S", true)) -1 else 1
            longitude = toDegrees(fields[4], 3) * if (fields[5].equals("W", true)) -1 else 1
            speed = fields.getOrNull(6)?.toDoubleOrNull() ?: 0.0
            angle = fields.getOrNull(7)?.toFloatOrNull() ?: 0f
            date = fields.getOrNull(8) ?: ""
        }
    }

    fun isEmpty(): Boolean = latitude == 0.0 && longitude == 0.0

    override fun toString(): String = "GpsInfo(status=$status, lat=$latitude, lon=$longitude, speed=$speed, angle=$angle)"

    /** This fix as one record that [parser] reads back (decimal degrees with N/S and E/W). */
    fun toFormatString(): String =
        "$time,$status,${Math.abs(latitude)},${if (latitude < 0) "S" else "N"}," +
            "${Math.abs(longitude)},${if (longitude < 0) "W" else "E"},$speed,$angle,$date"

    companion object {
        @JvmStatic
        fun parser(record: String): GpsInfo = GpsInfo(record)

        /** ddmm.mmmm (degree digits given) to decimal degrees; a plain decimal passes through. */
        private fun toDegrees(value: String, degreeDigits: Int): Double {
            val v = value.toDoubleOrNull() ?: return 0.0
            val dot = value.indexOf('.').let { if (it < 0) value.length else it }
            if (dot <= degreeDigits) return v
            val degrees = (v / 100).toInt()
            return degrees + (v - degrees * 100) / 60.0
        }
    }
}
