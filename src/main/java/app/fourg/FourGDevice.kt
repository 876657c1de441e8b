package app.fourg

/** A 4G camera as the phone remembers it (DeviceStore): by IMEI, by its Wi-Fi name, or both. */
data class FourGDevice(
    val imei: String,
    val wifiName: String = "",
    val lastConnectedAt: Long = 0L,
    val model: String = "",
    val firmwareVersion: String = "",
)
