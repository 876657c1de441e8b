/*
 * Immutable work-state reply; isRecording simply returns recording.
 */
package app.device

/**
 * 工作状态应答：原始报文、工作模式、是否在录像、是否为紧急录像。
 */
data class WorkStateResponse(
    val raw: String,
    val mode: String,
    val recording: Boolean,
    val emergency: Boolean,
) {
    val isRecording: Boolean get() = recording
}
