package app.player3

/**
 * 播放器监听回调
 */
interface PlayerListener {
    /**
     * 准备开始播放
     */
    fun onPlayPrepare()

    /**
     * 第一帧开始渲染
     */
    fun onFirstFrameRender()

    /**
     * 播放完毕
     * @param success 如果播放异常，那么播放完毕时回调是false，反之是true
     */
    fun onPlayComplete(success: Boolean)
}
