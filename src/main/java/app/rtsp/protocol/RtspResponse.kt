package app.rtsp.protocol

/** One RTSP response: status line, headers (names as sent) and body. */
data class RtspResponse(
    val statusCode: Int,
    val reason: String,
    val headers: Map<String, String>,
    val body: String = ""
) {
    val isOk: Boolean get() = statusCode in 200..299

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
