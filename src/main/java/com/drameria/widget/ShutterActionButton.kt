/*
 * A shutter button that switches between a capture icon and a pair of record and recording icons,
 * and ignores presses that come too soon after the last release. The capture flag picks the icon
 * set. The working flag changes the icon only in record mode, and capture cannot change while
 * working is true. Icons are read in init, and the button starts on the record icon.
 */
package com.drameria.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent

/**
 * #触发器动作按钮
 * 易屏蔽连点 控制拍照与录像(工作状态)切换
 *
 */
class ShutterActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle:Int = 0) : PressImageView(context, attrs, defStyle) {
    @get:JvmName("isWorking")
    var working = false
        /**
         * 设置工作状态 控制录制状态的图标变化
         * 注意：
         * ★ "拍照" 与 "录像包括录音"动作的 图标和触发功能都是通过设置[.setCapture]区分的,
         * 并非工作状态[.isWorking]；
         * ★ 且拍照和录像共用这个变量来控制工作状态的图标变化！
         * ☆ 在"录像包括录音"状态下,可以设置工作状态"录制中"图标,切换回没录像的"录制"图标；
         * ☆ 在"拍照"状态下,不能控制工作状态的图标变化。
         * @param working
         */
        set(working) {
            field = working
            if (!capture) {
                setImageResource(if (working) recordingIcon else recordIcon)
            }
        }
    private var recordingIcon = -1
    private var recordIcon = -1
    private var captureIcon = -1
    /**
     * Time of the last ACTION_UP in milliseconds; a new press must come more than minTouchInterval
     * (500 ms) after it.
     */
    private var lastTouchTime:Long = 0
    private val minTouchInterval = 500

    @get:JvmName("isCapture")
    var capture = false

        /**
         * 是否拍照按钮（与录像按钮区分切换）
         * @param capture
         */
        set(capture) {
            if (working) {
                throw IllegalStateException("处于工作状态 不能切换到拍照模式 isWorking=$working")
            }
            field = capture
            setImageResource(if (capture) captureIcon else recordIcon)
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShutterActionButton, defStyle, 0)
        recordingIcon = a.getResourceId(R.styleable.ShutterActionButton_icon_recording, recordingIcon)
        recordIcon = a.getResourceId(R.styleable.ShutterActionButton_icon_record, recordIcon)
        captureIcon = a.getResourceId(R.styleable.ShutterActionButton_icon_capture, captureIcon)
        a.recycle()
        setImageResource(recordIcon)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                run {
                    // Example: a release at 1000 ms and a press at 1400 ms gives 400, which is not
                    // above 500, so the press is dropped. A press at 1600 ms gives 600 and is
                    // dispatched.
                    if (System.currentTimeMillis() - lastTouchTime > minTouchInterval) {
                        return super.dispatchTouchEvent(ev)
                    }
                }
                // Returning false for ACTION_DOWN means this view did not take the gesture, so its
                // later events are not delivered here either.
                return false
            }
            MotionEvent.ACTION_UP -> {
                lastTouchTime = System.currentTimeMillis()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun dpToPx(dp: Int): Float {
        val r = resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics)
    }
}
