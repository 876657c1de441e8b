/*
 * Shows the launch screen in one of two modes chosen by the video-start setting. With it off, the
 * window shows a static background and MainActivity opens after one second. With it on, an intro
 * video plays while a 50 ms timer polls its position; about two seconds before the end, a cover
 * image is revealed and MainActivity starts with a shared-element transition on that image.
 * Playback position is saved in onPause and restored in onResume, and the handedOff flag lets
 * onStop close this screen after the hand-off. Views are found through a per-activity cache, which
 * the timer and listeners hit over and over.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.drameria.common.base.BaseSupportActivity
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.CustomVideoView
import com.renvofen.shhcdvcam.R

import app.core.AppSettings

import java.util.Timer
import java.util.TimerTask

class StartUpActivity : BaseSupportActivity<BaseViewModel>() {

    /**
     * -1 means nothing has been saved yet, so the first onResume after creation neither seeks nor
     * restarts the video.
     */
    private var savedPosition = -1

    private var introTimer: Timer? = null

    /**
     * Set only after the shared-element start is issued; onStop reads it so this activity stays
     * alive while the transition runs and finishes once covered.
     */
    private var handedOff = false

    override fun getLayoutId(): Int {
        // initData checks the same setting again; the two checks must agree, because the video
        // branch there needs the views of this layout.
        return if(!AppSettings.getInstance().isVideoStartEnabled()){
            -1
        }else{
            // The video layout gets a transparent window background, while the no-video path sets
            // the startup picture as the background in initData.
            window.setBackgroundDrawableResource(android.R.color.transparent)
            R.layout.activity_start_up_video
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (!AppSettings.getInstance().isVideoStartEnabled()) {
            window.setBackgroundDrawableResource(R.drawable.pic_startup)
            // finish() after starting MainActivity keeps the launch screen off the back stack.
            getViewModel().postDelay(1000) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else {
            window.exitTransition = Slide(Gravity.LEFT)
            // The name "image" must match the one given to makeSceneTransitionAnimation below, or
            // the shared-element transition has nothing to pair.
            ViewCompat.setTransitionName(viewById(R.id.coverImage) as ImageView, "image")
            val videoUri = Uri.parse("android.resource://${packageName}/2131820556")

            (viewById(R.id.videoView) as CustomVideoView).setVideoURI(videoUri)
            (viewById(R.id.videoView) as CustomVideoView).start()
            // Captured local shared by the prepared listener (writer) and the timer (reader); it
            // stays 0 until the player is prepared.
            var duration = 0
            // 设置视频准备监听器，准备完成后控制音量
            (viewById(R.id.videoView) as CustomVideoView).setOnPreparedListener { mediaPlayer ->
                // 获取视频时长

                duration = (viewById(R.id.videoView) as CustomVideoView).getDuration()
                // 音量（范围0.0-1.0）
                val volume = 0.3f

                // 设置左右声道音量（范围0.0-1.0，值越大音量越大）
                // 可以单独设置左右声道，如left = 1.0f, right = 0.5f
                mediaPlayer.setVolume(volume, volume)
                // 开始播放
                mediaPlayer.start()

                // 不循环播放
                val isLoop = false
                mediaPlayer.isLooping = isLoop
            }

            // 设置点击事件
            (viewById(R.id.viewSkip) as TextView).setOnClickListener {
                // Skipping starts MainActivity without the cover transition; the timer keeps
                // running until onDestroy cancels it.
                startActivity(Intent(this@StartUpActivity, MainActivity::class.java))
                finish()
            }

            (viewById(R.id.videoView) as CustomVideoView).setOnCompletionListener { mp ->
                onVideoCompletion(mp)
            }

            // 是否已开始跳转
            var isReadyGo = false
            // TimerTask runs off the main thread, which is why each tick posts its view work to
            // the main looper.
            introTimer = Timer()
            introTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // 在主线程中更新UI
                    Handler(Looper.getMainLooper()).post {
                        // 判断视频是否正在播放
                        if ((viewById(R.id.videoView) as CustomVideoView).isPlaying() && !isReadyGo) {
                            // 获取当前播放位置
                            val currentPosition =
                                (viewById(R.id.videoView) as CustomVideoView).getCurrentPosition()
                            Log.d(
                                "123->",
                                "duration=${duration}  currentPosition=${currentPosition} "
                            )
                            // Example: duration 10000 ms and position 8050 ms give 1950 ≤ 2000, so
                            // the hand-off starts; isReadyGo plus cancel() keep ticks already
                            // posted from starting it twice.
                            if (duration - currentPosition <= 2000) {
                                isReadyGo = true
                                introTimer?.cancel()
                                // Scales X from half to full width with Y fixed, pivoting on the
                                // parent's centre.
                                var scale: Animation =
                                    ScaleAnimation(
                                        0.5f,
                                        1.0f,
                                        1.0f,
                                        1.0f,
                                        Animation.RELATIVE_TO_PARENT,
                                        0.5f,
                                        Animation.RELATIVE_TO_PARENT,
                                        0.5f
                                    )
                                scale.setDuration(500)
                                (viewById(R.id.coverImage) as ImageView).startAnimation(scale)
                                (viewById(R.id.coverLayout) as FrameLayout).visibility = View.VISIBLE
                                // After one more second, MainActivity starts with coverImage as
                                // the shared element; there is no finish() here, and handedOff
                                // lets onStop finish instead.
                                getViewModel().postDelay(1000) {
                                    val intent = Intent(this@StartUpActivity, MainActivity::class.java)
                                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@StartUpActivity, viewById(R.id.coverImage) as ImageView, "image")

                                    ContextCompat.startActivity(this@StartUpActivity, intent, options.toBundle())
                                    handedOff = true
                                }
                            }
                        }
                    }
                }
            }, 0, 50) // 设置定时器每50毫秒执行一次
            // 监听视频开始渲染事件
            (viewById(R.id.videoView) as CustomVideoView).setOnInfoListener { _, what, _ ->
                what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
            }
        }


    }


    private fun onVideoCompletion(mp: MediaPlayer) {
    }

    override fun onStop() {
        super.onStop()
        // Once MainActivity has covered this screen after the hand-off, leave the back stack.
        if (handedOff) {
            finish()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops further ticks from posting view work to a destroyed activity.
        introTimer?.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        (viewById(R.id.videoView) as VideoView?)?.pause()
        // With the no-video layout the lookup returns null, so savedPosition becomes 0 and the
        // safe calls in onResume do nothing.
        savedPosition = (viewById(R.id.videoView) as VideoView?)?.currentPosition ?: 0
    }

    override fun onResume() {
        super.onResume()
        // On later resumes, playback seeks back to the position saved on pause and starts again.
        if (savedPosition != -1) {
            (viewById(R.id.videoView) as VideoView?)?.seekTo(savedPosition)
            (viewById(R.id.videoView) as VideoView?)?.start()
        }
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    // 查找View并缓存，找不到时返回null
    override fun viewById(id: Int): View? {
        // Only views that are found get cached, so a missing id is searched again on every call;
        // the cache stays valid only for the current content view.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
