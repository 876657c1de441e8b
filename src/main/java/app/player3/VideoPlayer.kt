package app.player3

import android.graphics.Bitmap
import android.view.ViewGroup

/**
 * Playback events arrive through the PlayerListener passed to start or attachView.
 */
interface VideoPlayer {

    /**
     * 启动播放并监听回调
     * @param autoPlay 是否自动播放
     * @param listener 监听回调
     */
    fun start(container: ViewGroup, autoPlay: Boolean, listener: PlayerListener)

    /**
     * 开始播放，并将播放器附加到View上
     * @param container 容器，如VideoView
     */
    fun attachView(container: ViewGroup, listener: PlayerListener)

    /**
     * 设置播放地址
     */
    fun setDataSource(dataSource: String)

    /**
     * 停止播放
     */
    fun stop()

    /**
     * 释放播放器
     */
    fun release()

    /**
     * 获取截图.player没有准备好或者获取失败则返回null
     */
    fun getSnapshot(): Bitmap?

    /**
     * @return 是否正在播放
     */
    fun isPlaying(): Boolean
}
