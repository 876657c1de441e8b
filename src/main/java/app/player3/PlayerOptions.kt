/*
 * Writes one fixed, low-latency profile of ijkplayer options onto a given IjkMediaPlayer.
 * Player-category keys tune decoding, buffering, frame dropping, start behaviour and muting.
 * Format-category keys steer probing, network timeouts and the RTSP transport of the demuxer, and
 * codec-category keys reduce decoding work. The values never depend on input, so the same profile
 * can be applied to every new player, before it is prepared.
 */
package app.player3

import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 自定义播放器配置
 */
object PlayerOptions {

    /**
     * 配置ijk的option播放参数
     */
    fun applyOptions(ijkMediaPlayer: IjkMediaPlayer) {
        // Both MediaCodec switches are 0, so hardware decoding is off for HEVC and other streams,
        // and decoding stays in software.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 0)
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0)
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5)
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "packet-buffering",
            0
        ) // 是否开启预缓冲，一般直播项目会开启，达到秒开的效果，不过带来了播放丢帧卡顿的体验

        // 1024 * 1024 * 2 = 2,097,152 bytes, i.e. 2 MiB.
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "max-buffer-size",
            1024 * 1024 * 2
        ) // 最大缓冲大小
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "protocol_whitelist",
            "file,udp,tcp,http,rtp"
        ) // 设置可以打开的协议，必须要设置，否则可能有协议无法识别而无法播放。

        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "overlay-format",
            "fcc-_es2"
        )
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "framedrop",
            60
        ) // 跳帧处理,CPU处理慢时进行丢帧处理,一般可以设置5
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "start-on-prepared",
            1
        ) // 设置为1，当prepareAsync时就会自动启动播放
        // Turned off so the player does not run a full stream-info analysis before starting,
        // shortening startup.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "find_stream_info", 0)
        // Lets the input buffer grow without limit, which goes with packet-buffering 0 above for
        // real-time streams.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1)

        // 预播放开始时候的队列大小，可以降低内存
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 12)
        // Together with the line below, these bound the picture queue between 3 and 6 entries.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size-min", 3)
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size-max", 6)

        // Disables the audio stream entirely, so only video is decoded.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1) //静音
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "preview", 1) //预览模式，
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "low_delay", 1) //低延迟
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "keyframe_start",
            1
        ) //是否等待第一个关键帧，然后播放
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "send_teardown", 1)
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "preview_drop_firstframe",
            30
        ) //丢弃帧

        // 100 * 1024 = 102,400 bytes, much smaller than the 1 MiB probesize set further down.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "formatprobesize", 100 * 1024)
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
        // Forces RTSP sessions onto UDP transport instead of TCP.
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "rtsp_transport",
            "udp"
        ) //udp

        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "analyzemaxduration",
            100
        ) //最大分析时间，主要是为了加快秒开速度,需要实测有效性
        // stimeout is in microseconds: 5000 * 1000 = 5,000,000.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "stimeout", 5000 * 1000.toLong()) //5秒超时
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "http-detect-range-support",
            0
        )
        // 1024 * 1024 * 1 = 1,048,576 bytes of input are probed at most.
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "probesize",
            (1024 * 1024 * 1).toLong()
        ) //1M
        // In microseconds: 3 * 1000 * 1000 = 3,000,000, so analysis may last up to 3 seconds.
        ijkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "analyzeduration",
            (3 * 1000 * 1000).toLong()
        )
        // Packets are flushed as soon as they are read, in line with the nobuffer flag below, to
        // cut latency.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1)
        // 同步到外部时钟
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "sync", "ext")
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")

        // 设置跳帧
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 5)
        /*skip_loop_filter跳过环路滤波。这个参数会对视频图形（主要是噪点块）产生影响，但是会提高视频解码的效率
        其值设为AVDISCARD_ALL（48）即可跳过环路滤波。这么做可以大大提升视频的解码效率*/
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 16L)
    }
}
