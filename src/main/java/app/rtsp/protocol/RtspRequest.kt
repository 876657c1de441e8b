package app.rtsp.protocol

import java.net.URI

/** One RTSP request: method, URI, sequence number and headers; [encode] gives its text. */
data class RtspRequest(
    val method: RtspMethod,
    val uri: URI,
    val cseq: Int,
    val headers: Map<String, String> = emptyMap()
) {
    fun encode(): String = buildString {
        append(method.token).append(' ').append(uri).append(" RTSP/1.0\r\n")
        append("CSeq: ").append(cseq).append("\r\n")
        headers.forEach { (k, v) -> append(k).append(": ").append(v).append("\r\n") }
        append("\r\n")
    }
}
