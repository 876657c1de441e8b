/*
 * Moves a camera device into and out of album (playback) mode and keeps the link alive with a
 * periodic heartbeat. initEvent must run first: it stores the Event callback, registers for camera
 * events and launches the entry job that onBack later waits for on GalsaRix. The heartbeat starts
 * in onLifecycleCreate and stops in onBack, or in onLifecycleDestroy for GalsaRix. Background
 * events switch between album and video mode for devices other than JL and GalsaRix.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import app.camera.MStarCaseStrategy
import camera.JLCase
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.galsarix.GalsaRix
import app.parser.HaiSiCase
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.utils.getService
import com.drameria.acase.CameraEventObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.app.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraAlbumViewModel : BaseViewModel(), CaseEventListener {
    
    // 心跳任务
    private var heartJob: Job? = null
    /**
     * Loop condition of the heartbeat, checked after each delay; stopHeart clears it together with
     * cancelling the job.
     */
    private var isHeartWorking = false
    
    // 相册事件
    private lateinit var event: Event
    /**
     * Kept so that onBack can join it on GalsaRix before sending the exit commands.
     */
    private var albumEntryJob: Job? = null
    /**
     * Used only for GalsaRix: it blocks a repeat onBack and stops the entry job from acting
     * after exit has begun.
     */
    private var leavingAlbum = false

    /**
     * 初始化事件监听
     */
    fun initEvent(event: Event) {
        this.event = event
        // Registers for onCaseEventChange; onLifecycleDestroy removes the observer.
        CameraEventObserver.addObserver(this)
        // 进入相册；悦智进入失败时拦截
        albumEntryJob = viewModelScope.launch {
            showDialog()
            val result = getService().setCaseMode(CaseMode.CASE_MODE_ALBUM_IN)
            if (getService() is GalsaRix) {
                // onBack may have run while setCaseMode was suspended; the job then stops here so
                // that only the exit steps continue.
                if (leavingAlbum) return@launch
                // A false dataValue counts as a failure, just like an unsuccessful result.
                if (!result.isSuccess || !(result.dataValue as Boolean)) {
                    Log.w("CameraAlbumViewModel", "YiZhi playback entry failed; file loading blocked")
                    dismissDialog()
                    event.onAlbumEntryFailed()
                    // onBack's coroutine joins this job, which ends at the next line, and then
                    // takes the device out of album mode.
                    onBack()
                    return@launch
                }
            }
            event.onEnterAlbum()
            if (getService().hasPlaybackMode()) {
                // Devices with a playback mode keep the dialog up 1.5 s longer after entry.
                delay(1500)
            }
            dismissDialog()
        }
    }

    /**
     * 进入回放模式
     */
    fun enterPlayback() {
        viewModelScope.launch {
            // Only devices that report a playback mode are switched; the others are left as they
            // are.
            if (getService().hasPlaybackMode()) {
                getService().setCaseMode(CaseMode.CASE_MODE_ALBUM_IN)
            }
        }
    }
    
    /**
     * 开始心跳
     */
    private fun startHeart() {
        isHeartWorking = true
        heartJob = viewModelScope.launch(Dispatchers.IO) {
            while (isHeartWorking) {
                // GalsaRix pings every 3 s, other devices every 5 s.
                delay(if (getService() is GalsaRix) 3000 else 5000)
                // Each tick, GalsaRix rebinds using the current settings.
                if(getService() is GalsaRix)
                    getService().bindDeviceAsync(AppContext.currentSetting)
                // ping
                if (getService() is HaiSiCase && getService().errorCode != 1) {
                    getService().isReadyAsync2()
                }
                if (getService() is MStarCaseStrategy && getService().isConnected) {
                    getService().isReadyAsync2()
                }
            }
        }
    }
    

    /**
     * 停止心跳
     */
    private fun stopHeart() {
        isHeartWorking = false
        // Cancelling ends a pending delay at once; clearing the flag alone could leave the loop
        // waiting up to 5 s.
        heartJob?.cancel()
    }
    
    /**
     * 返回操作
     */
    fun onBack() {
        if (getService() is GalsaRix) {
            // A repeat call on GalsaRix returns here, before any dialog is shown.
            if (leavingAlbum) return
            leavingAlbum = true
        }
        showDialog()
        viewModelScope.launch {
            if (getService() is GalsaRix) {
                // Makes sure ALBUM_OUT is not sent before the entry job's ALBUM_IN finishes.
                albumEntryJob?.join()
            }
            getService().setCaseMode(CaseMode.CASE_MODE_ALBUM_OUT)
            if (getService() is GalsaRix) {
                (getService() as GalsaRix).enterRecorderSession()
            }
            if (getService() is MStarCaseStrategy) {
                // MStar also goes back to control mode after leaving the album.
                getService().setCaseMode(CaseMode.CASE_MODE_CONTROL_IN)
            }
            if (getService() is JLCase){
                // JL 无需额外处理
            }else{
                // Without a playback mode, video mode is restored only when getStateAsync reports
                // 0 or less after 300 ms; with one, the work state is just refreshed.
                if (!getService().hasPlaybackMode()) {
                    delay(300)
                    if (getService().getStateAsync().dataValue as Int <= 0) {
                        getService().setCaseModeWithFlag(CaseMode.CASE_MODE_VIDEO, true)
                    }
                } else {
                    delay(300)
                    getService().getDeviceWorkState()
                }
            }

            dismissDialog()
            // This stops the heartbeat for every device type; onLifecycleDestroy stops it only for
            // GalsaRix.
            stopHeart()
            // The callback runs only after the dialog is closed and the heartbeat has stopped.
            event.onExitAlbum()
        }
    }
    
    /**
     * 相机事件变化回调
     */
    override fun onCaseEventChange(caseEvent: ShutterEvent) {
        if (caseEvent is ShutterEvent.BackgroundEvent) {
            // Background switching is skipped for JL chips and GalsaRix.
            if (getService().getCaseType() != ChipType.JL && getService() !is GalsaRix ) {
                viewModelScope.launch {
                    // Coming to the foreground sets video with false and then enters the album;
                    // going to the background reverses this order.
                    if (!caseEvent.inBackground) {
                        getService().setCaseModeWithFlag(CaseMode.CASE_MODE_VIDEO, false)
                        getService().setCaseMode(CaseMode.CASE_MODE_ALBUM_IN)
                    } else {
                        getService().setCaseMode(CaseMode.CASE_MODE_ALBUM_OUT)
                        getService().setCaseModeWithFlag(CaseMode.CASE_MODE_VIDEO, true)
                    }
                }
            }
        }
    }
    
    /**
     * 生命周期回调 - 创建
     */
    override fun onLifecycleCreate() {
        super.onLifecycleCreate()
        // The heartbeat starts with the lifecycle and does not depend on album entry.
        startHeart()
    }
    
    /**
     * 生命周期回调 - 销毁
     */
    override fun onLifecycleDestroy() {
        super.onLifecycleDestroy()
        if (getService() is GalsaRix) {
            stopHeart()
        }
        // Removes the observer that initEvent added.
        CameraEventObserver.removeObserver(this)
    }
    
    /**
     * 相册事件接口
     */
    interface Event {
        /** 进入相册 */
        fun onEnterAlbum()

        /** 相册中返回 */
        fun onExitAlbum()

        /** 悦智进入回放失败 */
        fun onAlbumEntryFailed()
    }

    /**
     * 是否有前后镜头的切换
     */
    fun hasFrontRear():Boolean{
        // 超过1个才显示
        return  getService().getZoomLevel()> 1
    }

    /**
     * 是否显示前后镜头切换按钮
     */
    fun shouldShowAlbumLensSwitch(): Boolean {
        // Follows the rule in hasFrontRear: a zoom level of 2 shows the button, and 1 hides it.
        return hasFrontRear()
    }
}
