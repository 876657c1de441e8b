/*
 * Applies a fixed set of FFmpeg format options and IjkPlayer player options to the given player at
 * construction, then overrides some of them for remote HTTP(S) sources and for hardware decoding.
 * A later setOption on the same key replaces the earlier value, so both override blocks must stay
 * after the defaults. The object keeps no reference to the player or url; constructing it is its
 * only effect.
 */
package app.player

import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER

/**
 * IjkPlayer/FFmpeg 配置工具
 * 集中设置播放器选项，并允许对远程源使用更大的缓存策略。
 */
class IjkOptionsConfigurer(
    player: IjkMediaPlayer,
    url: String,
    optimizeRemoteFilePlayback: Boolean = false,
    enableHardwareDecode: Boolean = false
) {

    init {
        // 输入缓冲与缓存控制
        player.setOption(OPT_CATEGORY_FORMAT, "analyzemaxduration", 1000000L)
        player.setOption(OPT_CATEGORY_FORMAT, "probesize", 10000000L)
        player.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 100000L)

        // Default is 0; the remote-file branch below switches it to 1.
        player.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
        player.setOption(OPT_CATEGORY_PLAYER, "max-buffer-size", 15728640L)
        player.setOption(OPT_CATEGORY_PLAYER, "min-frames", 2L)
        // Default 300; the remote-file branch raises it to 3000.
        player.setOption(OPT_CATEGORY_PLAYER, "max_cached_duration", 300L)
        player.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)

        // 网络重连
        player.setOption(OPT_CATEGORY_FORMAT, "reconnect", 1L)
        player.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L)

        // 解码与渲染
        player.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0L)
        player.setOption(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
        player.setOption(OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        player.setOption(OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1L)
        player.setOption(OPT_CATEGORY_PLAYER, "opensles", 0L)
        // Default 5; the remote-file branch lowers it to 1.
        player.setOption(OPT_CATEGORY_PLAYER, "framedrop", 5L)
        player.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)

        // 拖动定位
        player.setOption(OPT_CATEGORY_FORMAT, "fflags", "fastseek")
        player.setOption(OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L)

        // 远程文件特殊策略
        if (optimizeRemoteFilePlayback && (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) &&
            !url.startsWith("rtsp://", ignoreCase = true)) {
            player.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 1L)
            player.setOption(OPT_CATEGORY_PLAYER, "max_cached_duration", 3000L)
            player.setOption(OPT_CATEGORY_PLAYER, "framedrop", 1L)
        }

        // 硬件解码增强
        if (enableHardwareDecode) {
            // The effective change here is mediacodec from 0 to 1; the next two keys get the same
            // values already set above.
            player.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 1L)
            player.setOption(OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
            player.setOption(OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
        }
    }
}
