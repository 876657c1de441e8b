package app.rtsp.protocol

enum class RtspMethod {
    OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, GET_PARAMETER, TEARDOWN;

    /** The name on the request line (GET_PARAMETER is sent as is). */
    val token: String get() = name
}
