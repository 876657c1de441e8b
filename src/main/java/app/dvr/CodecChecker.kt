/*
 * Scans every codec on the device on each checkCodecs call and raises two flags from codec names
 * alone: one for any H.264 or H.265 decoder, one for H.265. Flags only ever go from false to true,
 * so a later call can add support but never clear it.
 */
package app.dvr

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object CodecChecker {

    var hasVideoDecoder = false
        private set


    var hasH265Codec = false
        private set


    fun checkCodecs() {
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val mediaCodecInfos = mediaCodecList.codecInfos
        for (mediaCodecInfo in mediaCodecInfos) {
            println("checkMediaCodec   MediaCodecInfo = " + mediaCodecInfo.name)
            // A name with hevc.decoder or h265.decoder counts both as H.265 support and as a video
            // decoder.
            if (mediaCodecInfo.name.contains("hevc.decoder")) {
                hasH265Codec = true
                //保持全局
                hasVideoDecoder = true
            } else if (mediaCodecInfo.name.contains("h265.decoder")) {
                hasH265Codec = true
                //保持全局
                hasVideoDecoder = true
            }

            // An h264 name sets only the general decoder flag, and the test looks at the name and
            // nothing else.
            if (mediaCodecInfo.name.contains("h264")) {
                //保持全局
                hasVideoDecoder = true
            }
            // An encoder that supports "video/avc" does not end the scan. Codecs listed after
            // it are still checked for decoder names.
            if (mediaCodecInfo.isEncoder) {
                var selectedCodecInfo: MediaCodecInfo? = null
                for (type in mediaCodecInfo.supportedTypes) {
                    if (type.equals("video/avc", ignoreCase = true)) {
                        selectedCodecInfo = mediaCodecInfo
                        break
                    }
                }
                if (selectedCodecInfo != null) {
                    continue
                }
            }
        }
        DvrLog.logDebug("=========>  hasH265Codec=${hasH265Codec}")
    }
}
