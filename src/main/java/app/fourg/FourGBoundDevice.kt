package app.fourg

import org.json.JSONObject

/** A device bound to the 4G cloud account: its IMEI (macid), the cloud's user id (objectid) and the row as sent. */
data class FourGBoundDevice(
    val imei: String,
    val uuid: String,
    val raw: JSONObject,
)
