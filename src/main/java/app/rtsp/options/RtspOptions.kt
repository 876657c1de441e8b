package app.rtsp.options

/** Socket timeouts and the User-Agent sent with each request. */
data class RtspOptions(
    val connectTimeoutMs: Int = 3000,
    val readTimeoutMs: Int = 3000,
    val userAgent: String = "AutoDVR-RTSP"
)
