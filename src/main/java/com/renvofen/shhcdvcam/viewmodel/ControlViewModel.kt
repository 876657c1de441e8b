/*
 * Runs the live-preview control screen of a recording device, for whichever case getService()
 * returns. It sends results to the screen through the Event callbacks. Case events from the
 * CaseEventListener feed onCaseEventChange, which updates recording state, starts the JL preview
 * and returns home. A LoopTimer with RecTimerCallback turns elapsed seconds into the recording
 * time shown on screen. The preview path runs from play to setDataSource on the shared
 * VideoPlayer, and playerListener retries it when the stream ends. initEvent must run before any
 * other call because event is lateinit. Create starts the heartbeat; resume restarts the preview,
 * the clock and record polling; pause and stop cancel them; destroy unregisters the observer.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.annotation.SuppressLint
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import camera.JLCase
import app.camera.core.CaseMode
import app.camera.core.ChipType
import app.camera.core.FeatureFlags
import app.camera.core.ShutterAction
import app.core.AppExitNotifier
import app.core.AppSettings
import app.device.GkCase
import app.galsarix.GalsaRix
import app.dvr.ConditionalTask
import app.dvr.DvrLog
import app.dvr.LoopTimer
import app.dvr.TimerTaskManager
import app.camera.MStarCaseStrategy
import app.parser.HaiSiCase
import app.player3.PlayerListener
import app.player3.VideoPlayer
import app.camera.model.RecordingStatus
import app.rtsp.RtspClient
import app.rtsp.options.RtspOptions
import app.rtsp.protocol.RtspListener
import app.rtsp.protocol.RtspMethod
import app.rtsp.protocol.RtspRequest
import app.rtsp.protocol.RtspResponse
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.shutter.ShutterResult
import app.utils.getService
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import java.lang.ref.WeakReference
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Registers itself as a case observer in initEvent and unregisters in onLifecycleDestroy. Its
 * RtspListener callbacks only write to the debug log.
 */
class ControlViewModel : BaseViewModel(), CaseEventListener, RtspListener {
    /**
     * True while the preview dialog waits for a first frame. play sets it when restarting, and
     * onFirstFrameRender clears it after closing the dialog. onCaseEventChange closes the dialog
     * only when it is false.
     */
    internal var isInit = true
    /**
     * Counts timer ticks held back near the end of a loop-recording segment, from 0 up to 3. It is
     * reset on video start, in stopRecTime, in refreshLoopTime and in onStop while loop recording.
     */
    internal var recordLoopTimeSec = 0
    /**
     * Read by the heartbeat loop after each wait; stopHeart clears it so the loop returns at its
     * next check.
     */
    private var isHeartWorking: Boolean = false
    /**
     * Turns false once a data source has been set. Until then onLifecycleResume does not start a
     * preview, and initState or the JL 9102 event starts it instead.
     */
    private var isFirstPreview = true
    private var heartJob: Job? = null
    /**
     * Camera index passed as a string to getRtspUrl. It is 0 or 1, and reaches 2 only for a
     * HaiSiCase whose errorCode is 2 or 3 (see switchCamera).
     */
    private var currentCameraId = 0
    private var timeJob: Job? = null
    private var checkJob: Job? = null
    private var lastTime = 0L
    /**
     * Time of the last capture. enterToAlbum and enterToSetting add a 600 ms wait when it lies
     * less than 2000 ms back.
     */
    private var lastPhotoTime = 0L
    /**
     * Used only inside startRealTime's withContext(Dispatchers.Main) block, so it is formatted on
     * the main thread.
     */
    @SuppressLint("SimpleDateFormat")
    val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

    /**
     * lateinit: any call that reaches event before initEvent throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var event: Event
    private val timerTaskManager = TimerTaskManager()
    private var rtspTask: ConditionalTask? = null
    private var rtspClient: RtspClient? = null
    /**
     * Set in initState for a JL case. The first JL 9102 data event clears it and fetches the work
     * state, because initState skips that fetch for JL.
     */
    private var pendingJlInitWorkState = false
    /**
     * A JL preview starts only when event 9102 arrives while this is true. It is set in initState
     * and restartJlPreview. It is cleared when play is called, on 9104, on 9101 outside a restart,
     * and when capturePreviewReady reports false.
     */
    private var pendingJlPreviewPlay = false
    /**
     * True between restartJlPreview and the next 9102 or a failed readiness check; while set, a
     * 9101 event leaves pendingJlPreviewPlay untouched.
     */
    private var restartingJlPreview = false
    /**
     * Set once by onBack and never cleared here; play returns at once and the GalsaRix settings
     * entry is refused while it is true.
     */
    internal var leavingPreview = false

    /**
     * Callbacks the screen implements. Most calls come from viewModelScope coroutines, which run
     * on Dispatchers.Main unless another dispatcher is given.
     */
    interface Event {
        fun initWorkState(status: RecordingStatus)
        fun onCameraNumChanged(hasFrontRear: Boolean)
        fun onBackHome()
        fun onShutterResult(result: ShutterResult)
        /**
         * A time of -1 is sent whenever recording display is cleared (stopRecTime, onStop,
         * onReset); maxTime is always passed as 60 here.
         */
        fun onRecTime(time: Int, maxTime: Int = 60, isFirst: Boolean = false)
        fun onShowConnectDialog()
        fun onShowToast(msg: Int)
        fun toast(msg: Int)
        /**
         * Called when preview retries give up, and after event 3020 with data "1" or "2" while
         * errorCode is 2 or 3.
         */
        fun playErroe()
        fun onDateTime(time: String)
        //没有SD卡
        fun onNoSDCard()
        fun enterToAlbum()
        /**
         * GalsaRix passes the computed wait and loop flag; the other path calls it with the
         * defaults, -1 and false.
         */
        fun enterToSetting(delayMillis: Long = -1, isLoop: Boolean = false)
        //是否为循环录像模式
        fun isLoopRecording() : Boolean
        fun haveMirror(have: Boolean)
        fun onVideoStreamLoading(isLoading: Boolean)
        /**
         * true when the device supports encryption but has no password, false when a password has
         * to be entered.
         */
        fun setFilePwd(encryption: Boolean)
        /**
         * Disabled while album or settings entry is in progress and re-enabled on failure, 3 s
         * after a successful hand-off, or on resume after the GalsaRix settings hand-off.
         */
        fun onEnableBtnList(enable: Boolean)
    }

    /**
     * Maps the case's cameraName to an index: "front" gives 0, "rear" gives 1, and a numeric name
     * gives its own value, for example "2" gives 2. Any other name keeps the current index. The
     * mirror option is offered only for index 1 when sessionId contains "S610".
     */
    fun initEvent(event: Event) {
        this.event = event
        getService().addObserver(this)
        val cameraName = getService().cameraName
        val id = when (cameraName) {
            "front" -> 0
            "rear" -> 1
            else -> {
                cameraName.toIntOrNull() ?: currentCameraId
            }
        }
        currentCameraId = id
        println("iuszgfyuasgf 1 ${currentCameraId} ${getService().sessionId}")
        event.haveMirror(currentCameraId == 1 && getService().sessionId.contains("S610"))
    }

    /**
     * Shows the dialog with an 8 s timeout, then resumes the case and starts its event stream. For
     * non-JL cases it reads the work state and starts the preview directly. JL cases defer both to
     * event 9102 through the two pending flags.
     */
    fun initState() {
        showDialog(timeOut = 8000L)
        viewModelScope.launch {
            // The pending flags are set before any case call, so a 9102 event raised by
            // clearAsync, onResume or startCameraEvent is already matched to them.
            pendingJlPreviewPlay = getService() is JLCase
            pendingJlInitWorkState = getService() is JLCase
            getService().clearAsync()
            getService().onResume()
            getService().startCameraEvent()
            autoSyncTimeOnce()
            var getStateAsync: ApiResult<*>? = null
            if (getService() !is JLCase) {
                getStateAsync = getService().getDeviceWorkState()
                // The state is applied only 300 ms after the call returns; the same wait is used
                // in the JL 9102 path.
                delay(300L)
                if (getStateAsync.isSuccess()) {
                    event.initWorkState(getStateAsync.dataValue as RecordingStatus)
                    val recordingStatus = getStateAsync.dataValue as RecordingStatus
                    // Starts from the device's recordTime only when the timer is idle, so a timer
                    // already started by a shutter event keeps its own count.
                    if (recordingStatus.isRecording && !recTimer.isRunning()) {
                        recTimer.start(recordingStatus.recordTime)
                    }
                }
            }
            if (getService() !is JLCase) {
                play()
            }
            // Only GK cases do anything here (see refreshGkCameraNum).
            refreshGkCameraNum()
        }
    }

    /**
     * On every resume after the first preview, JL cases go through restartJlPreview, so they wait
     * for 9102 again, while others call play directly. The resume time feeds the 1500 ms guard in
     * album and settings entry.
     */
    override fun onLifecycleResume() {
        super.onLifecycleResume()
        // Clears the guard set by the GalsaRix branch of enterToSetting once the screen is back,
        // and gives the buttons back.
        if (yiZhiSettingsOpening) {
            yiZhiSettingsOpening = false
            event.onEnableBtnList(true)
        }
        lastResumeTime = System.currentTimeMillis()
        if (!isFirstPreview) {
            val jlCase = getService() as? JLCase
            if (jlCase != null) {
                restartJlPreview(jlCase)
            } else {
                play()
            }
        }
        // onLifecycleStop cancels the clock and the record polling, so both are started again here
        // on each resume.
        startRealTime()
        startCheckRecordStatus()
        println("iuszgfyuasgf 2 ${currentCameraId} ${getService().sessionId}")
        event.haveMirror(currentCameraId == 1 && getService().sessionId.contains("S610"))
    }

    /**
     * Result events forward successful shutter results, start the timer on video start and stop it
     * on video stop, and toast failures. Data events drive the JL preview handshake (9101 to
     * 9104), external recording changes (2001), sleep (3024), return home or play errors (3020),
     * and the delayed source switch after a JL camera switch.
     */
    override fun onCaseEventChange(caseEvent: ShutterEvent) {
        if (caseEvent is ShutterEvent.ResultEvent) {
            println("==============ShutterEvent=${caseEvent.result}")
            if (caseEvent.result.action != ShutterAction.ActionOneShot) {
                System.currentTimeMillis()
                lastTime = System.currentTimeMillis()
            }
            if (caseEvent.result.success) {
                event.onShutterResult(caseEvent.result)
                if (caseEvent.result.action == ShutterAction.ActionVideoStart) {
                    // A successful JL video start carrying errorCode -2 only clears the timer, and
                    // the return skips the dialog dismissal and failure toast below.
                    if (getService() is JLCase && caseEvent.result.errorCode == -2) {
                        stopRecTime()
                        return
                    }
                    // Non-JL starts drop their first tick through isFirst; JL starts show it.
                    isFirst = getService() !is JLCase
                    recordLoopTimeSec = 0
                    if (!recTimer.isRunning()) {
                        recTimer.start(0)
                    }
                }
                if (caseEvent.result.action == ShutterAction.ActionVideoStop) {
                    stopRecTime()
                }
            }
            // The dialog is closed here only after onFirstFrameRender has cleared isInit and while
            // the screen is visible.
            if (isActiveVisible && !isInit) {
                println("========== ShutterEvent  dismissDialog()")
                dismissDialog()
            }
            // Failure toasts are chosen by getErrorMsg from the result's errorCode.
            if (caseEvent.result.success == false) {
                postMessage(caseEvent.result)
            }
        }
        else if (caseEvent is ShutterEvent.DataEvent) {
            // JL event 9104 abandons every preview attempt: the retry and restart jobs, all three
            // JL flags and the running player. Returning here keeps the later checks from acting
            // on it.
            if (getService() is JLCase && caseEvent.event == 9104) {
                retryPlayJob?.cancel()
                retryPlayJob = null
                jlPreviewRestartJob?.cancel()
                jlPreviewRestartJob = null
                pendingJlPreviewPlay = false
                pendingJlInitWorkState = false
                restartingJlPreview = false
                // runCatching drops any exception thrown while stopping the player.
                runCatching { liveViewPlayer?.stop() }
                return
            }
            // On a JL 9102 event, a pending initial state fetch runs first and a pending preview
            // then starts. recordTime must be at least 0 before the timer resumes from it.
            if (getService() is JLCase && caseEvent.event == 9102) {
                if (pendingJlInitWorkState) {
                    pendingJlInitWorkState = false
                    viewModelScope.launch {
                        val workState = getService().getDeviceWorkState()
                        delay(300L)
                        if (workState.isSuccess()) {
                            val status = workState.dataValue as RecordingStatus
                            event.initWorkState(status)
                            if (status.isRecording && status.recordTime >= 0 && !recTimer.isRunning()) {
                                recTimer.start(status.recordTime)
                            }
                        }
                    }
                }
                if (pendingJlPreviewPlay) {
                    pendingJlPreviewPlay = false
                    restartingJlPreview = false
                    play()
                }
            }
            // A 9101 event cancels a pending JL play unless restartJlPreview is in progress.
            if (getService() is JLCase && caseEvent.event == 9101 && !restartingJlPreview) {
                pendingJlPreviewPlay = false
            }
            // JL event 9103 reports front and rear cameras when zoomLevel is above 1.
            if (getService() is JLCase && caseEvent.event == 9103) {
                viewModelScope.launch(Dispatchers.Main) {
                    event.onCameraNumChanged(getService().zoomLevel > 1)
                }
            }
            // Event 2001 is ignored for JL. For other cases, data "1" is reported as a video start
            // and starts the timer if idle; any other value is reported as a stop and clears the
            // timer.
            if (caseEvent.event == 2001) {
                viewModelScope.launch(Dispatchers.Main) {
                    if (getService() is JLCase) {
                        return@launch
                    }
                    event.onShutterResult(ShutterResult(
                        if (caseEvent.data == "1") ShutterAction.ActionVideoStart else ShutterAction.ActionVideoStop,
                        true,
                        CaseMode.CASE_MODE_VIDEO,
                        -1
                    ))
                    if (caseEvent.data == "1") {
                        if (!recTimer.isRunning()) {
                            recTimer.start()
                        }
                    } else {
                        stopRecTime()
                    }
                }
            }
            // Event 3024 passes true to onSleep only for data "1". Event 3020 with data "3" or "7"
            // sends the screen home.
            if (caseEvent.event == 3024) {
                getService().onSleep(caseEvent.data == "1")
            } else if (caseEvent.event == 3020) {
                if (caseEvent.data == "3" || caseEvent.data == "7") {
                    viewModelScope.launch(Dispatchers.Main) {
                        event.onBackHome()
                    }
                }
            }
            // This check is separate from the chain above, so the same 3020 event is tested again
            // here.
            if ((getService().errorCode == 2 || getService().errorCode == 3) && caseEvent.event == 3020) {
                if (caseEvent.data == "1" || caseEvent.data == "2") {
                    viewModelScope.launch(Dispatchers.Main) {
                        event.playErroe()
                        delay(500L)
                        dismissDialog()
                    }
                }
            }
            // pendingSwitchPreviewStart is only set for JL cases in switchCamera. This 9102 event
            // finishes the switch by loading the new camera's URL and closing the dialog
            // switchCamera left open. HaiSi cases take part only with more than one feature flag
            // enabled.
            if (caseEvent.event == 9102 && pendingSwitchPreviewStart &&
                (getService() !is HaiSiCase || FeatureFlags.enabledFlags.size > 1)
            ) {
                pendingSwitchPreviewStart = false
                viewModelScope.launch(Dispatchers.Main) {
                    liveViewPlayer?.setDataSource((getService().getRtspUrl(currentCameraId.toString()).dataValue) as String)
                    dismissDialog()
                }
            }
        }
    }

    private fun postMessage(result: ShutterResult) {
        val msg = getErrorMsg(result.errorCode)
        event.onShowToast(msg)
    }

    /**
     * Error code 1 maps to the no-SD-card text, 2 to the storage-full text, and every other code,
     * including 0 and negatives, to the generic failure text.
     */
    private fun getErrorMsg(errorCode: Int): Int {
        return when (errorCode) {
            1 -> R.string.text_no_sd_card
            2 -> R.string.text_core_storage_FULL
            else -> R.string.opt_failed
        }
    }

    /**
     * The heartbeat starts once per view model, not per resume.
     */
    override fun onLifecycleCreate() {
        super.onLifecycleCreate()
        startHeart()
    }

    /**
     * Cancelling the retry and JL restart jobs keeps them from replaying the preview while the
     * screen is hidden. Clearing restartingJlPreview lets a later 9101 drop a pending JL play.
     */
    override fun onLifecyclePause() {
        super.onLifecyclePause()
        retryPlayJob?.cancel()
        jlPreviewRestartJob?.cancel()
        restartingJlPreview = false
        stopPlay()
    }

    /**
     * Preview jobs are cancelled again here in case a callback started one after pause.
     */
    override fun onLifecycleStop() {
        super.onLifecycleStop()
        println("========== controlViewModel  onLifecycleStop")
        retryPlayJob?.cancel()
        jlPreviewRestartJob?.cancel()
        stopRealTime()
        stopCheckRecordStatus()
    }

    /**
     * The heartbeat stops here only for GalsaRix. Other cases stop it in onBack.
     */
    override fun onLifecycleDestroy() {
        super.onLifecycleDestroy()
        if (getService() is GalsaRix) {
            stopHeart()
        }
        println("========== controlViewModel  onLifecycleDestroy")
        retryPlayJob?.cancel()
        jlPreviewRestartJob?.cancel()
        // Pairs with addObserver in initEvent, so no case events reach this instance after
        // destroy.
        getService().removeObserver(this)
    }

    /**
     * Non-JL cases only. The first poll runs after 600 ms for isFlagK cases and after 2 s for
     * others. While the timer runs it waits in 2 s steps. When idle it polls getStateAsync every 2
     * s. A positive state is taken as elapsed seconds and restarts the timer from that value. Only
     * failed polls use up checkCount, so three failures end the loop after the next 2 s wait,
     * while successful polls keep it running until stopCheckRecordStatus.
     */
    private fun startCheckRecordStatus() {
        if (getService() is JLCase) {
            return
        }
        checkCount = 3
        checkJob = viewModelScope.launch {
            if (getService().isFlagK()) {
                delay(600L)
            } else {
                delay(2000L)
            }
            while (true) {
                if (checkCount <= 0) {
                    break
                }
                if (recTimer.isRunning()) {
                    delay(2000L)
                    continue
                }
                var getStateAsync = getService().getStateAsync()
                while (true) {
                    println("igtdyasdgyuaid ${getStateAsync.dataValue}")
                    if (getStateAsync.isSuccess()) {
                        val stateInt = getStateAsync.dataValue as Int
                        if (stateInt > 0) {
                            event.onShutterResult(ShutterResult(ShutterAction.ActionVideoStart, true, CaseMode.CASE_MODE_VIDEO))
                            // The first tick after a restart from the device value is dropped by
                            // RecTimerCallback.
                            isFirst = true
                            if (!recTimer.isRunning()) {
                                recTimer.start(stateInt)
                            }
                        }
                    } else {
                        checkCount--
                    }
                    // Wait until the timer is idle again before polling the state once more
                    while (true) {
                        delay(2000L)
                        if (checkCount <= 0) {
                            return@launch
                        } else if (recTimer.isRunning()) {
                            continue
                        } else {
                            getStateAsync = getService().getStateAsync()
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Loop flag for the clock; stopRealTime clears it and cancels timeJob.
     */
    private var isWorking = true

    /**
     * Once a second it formats the current time on the IO dispatcher's loop and hands it to the
     * screen on Main.
     */
    private fun startRealTime() {
        isWorking = true
        timeJob = viewModelScope.launch(Dispatchers.IO) {
            while (isWorking) {
                val calendar = Calendar.getInstance()
                val currentTimeMillis = System.currentTimeMillis()
                calendar.time = Date(currentTimeMillis)
                withContext(Dispatchers.Main) {
                    event.onDateTime(sdf.format(calendar.time))
                }
                delay(1000L)
            }
        }
    }

    private fun stopRealTime() {
        isWorking = false
        timeJob?.cancel()
    }

    /**
     * When true, the next running tick is dropped in onTick; it is also passed as isFirst with the
     * -1 clear calls.
     */
    internal var isFirst = true
    /**
     * Created on first use without locking, so it is meant to be used from one thread. A tick
     * fires every 1000 ms into RecTimerCallback.
     */
    internal val recTimer: LoopTimer by lazy(LazyThreadSafetyMode.NONE) {
        LoopTimer(RecTimerCallback(this), 1000L)
    }

    /**
     * The weak reference keeps the timer from holding the view model alive; once it is collected,
     * every callback returns without effect.
     */
    private class RecTimerCallback(viewModel: ControlViewModel) : (Int, Boolean) -> Unit {
        private val viewModelRef = WeakReference(viewModel)
        /**
         * The last running tick's seconds are kept so onStop can use them even though the stop
         * call itself carries no usable count.
         */
        private var lastSeconds = 0

        /** LoopTimer's tick: running ticks go to onTick, the stop tick (running false) to onStop. */
        override fun invoke(seconds: Int, running: Boolean) {
            if (running) {
                lastSeconds = seconds
                onTick(seconds)
            } else {
                onStop(lastSeconds)
            }
        }

        /**
         * Elapsed seconds go to the UI, with 2 s added for GK and GalsaRix. Example: elapsed 53
         * shows as 55. The first tick after isFirst is swallowed. In loop recording, up to 3 ticks
         * at a shown value of 55 or more are withheld, counted by recordLoopTimeSec. Without the
         * offset, 55, 56 and 57 are skipped and 58 is shown. At 60 the timer stops itself and
         * onStop follows.
         */
        fun onTick(elapsedSeconds: Int) {
            // Returns when the view model has already been collected.
            val viewModel = viewModelRef.get() ?: return
            if (viewModel.isFirst) {
                viewModel.isFirst = false
                return
            }
            var liveRecordSeconds = elapsedSeconds
            if (viewModel.getService().type == ChipType.GK || viewModel.getService() is GalsaRix) {
                liveRecordSeconds += 2
            }
            if (viewModel.event.isLoopRecording() && viewModel.recordLoopTimeSec < 3 && liveRecordSeconds >= 55) {
                viewModel.recordLoopTimeSec += 1
                return
            }
            viewModel.event.onRecTime(liveRecordSeconds)
            if (liveRecordSeconds >= 60) {
                println(" morwfwerfwefwff")
                viewModel.recTimer.stop()
            }
        }

        /**
         * While loop recording, a stop resets the withheld-tick count and clears the display.
         * Otherwise it clears the display and, when the last running tick carried 59, asks the
         * device for the current time through refreshLoopTime.
         */
        fun onStop(lastSeconds: Int) {
            val viewModel = viewModelRef.get() ?: return
            if (viewModel.event.isLoopRecording()) {
                viewModel.recordLoopTimeSec = 0
                viewModel.event.onRecTime(-1, 60, viewModel.isFirst)
                return
            }
            viewModel.event.onRecTime(-1, 60, viewModel.isFirst)
            if (lastSeconds == 59) {
                viewModel.refreshLoopTime()
            }
        }

        fun onReset() {
            viewModelRef.get()?.event?.onRecTime(-1, 60, true)
        }
    }

    /**
     * isSdReady is called on the caller's thread and cast to Boolean before anything else. JL
     * captures in photo mode, and the others use camera mode. lastPhotoTime is set whether or not
     * the capture succeeded.
     */
    fun photo() {
        showDialog()
        val isSdReady = getService().isSdReady().dataValue as Boolean
        if (!isSdReady) {
            dismissDialog()
            event.onNoSDCard()
        } else {
            viewModelScope.launch {
                val photoMode = if (getService().type == ChipType.JL) {
                    CaseMode.CASE_MODE_PHOTO
                } else {
                    CaseMode.CASE_MODE_CAMERA
                }
                val capture = getService().capture(photoMode, true)
                if (capture.isSuccess()) {
                    event.onShowToast(R.string.text_photo_success)
                } else {
                    event.onShowToast(R.string.opt_failed)
                }
                lastPhotoTime = System.currentTimeMillis()
                dismissDialog()
            }
        }
    }

    /**
     * Only a failed start is toasted here. On success the dialog and timer are left to the shutter
     * result event handled in onCaseEventChange.
     */
    fun record(work: Boolean) {
        showDialog()
        val isSdReady = getService().isSdReady().dataValue as Boolean
        if (!isSdReady) {
            dismissDialog()
            event.onNoSDCard()
        } else {
            viewModelScope.launch {
                val startRecordAsync = getService().startRecord(CaseMode.CASE_MODE_VIDEO, work)
                getService().isFlagK()
                if (!startRecordAsync.isSuccess()) {
                    event.onShowToast(R.string.opt_failed)
                }
            }
        }
    }

    /**
     * Guard for the GalsaRix settings hand-off; see enterToSetting.
     */
    private var yiZhiSettingsOpening = false

    /**
     * Clears the withheld-tick count, stops the timer and blanks the displayed time at once.
     */
    internal fun stopRecTime() {
        recordLoopTimeSec = 0
        recTimer.stop()
        event.onRecTime(-1, 60, isFirst)
    }

    /**
     * Reads the device's elapsed seconds and, only in loop recording, restarts the timer from that
     * value with its first tick dropped. For JL, a negative value means nothing to restart, and
     * recording display is cleared. Outside loop recording the value is read and not used.
     */
    internal fun refreshLoopTime() {
        viewModelScope.launch {
            val time = getService().getStateAsync().dataValue as Int
            println("123->refreshLoopTime  time=$time")
            if (event.isLoopRecording()) {
                if (getService() is JLCase && time < 0) {
                    stopRecTime()
                    return@launch
                }
                println("123->refreshLoopTime recTimer.start time=$time")
                isFirst = true
                recordLoopTimeSec = 0
                if (recTimer.isRunning()) {
                    recTimer.stop()
                }
                recTimer.start(time)
            }
        }
    }

    /**
     * Disables the buttons and stops the preview, with an extra 600 ms wait when a photo is under
     * 2 s old or the resume under 1.5 s old; for example, a photo 1200 ms ago adds the wait. A
     * mode switch runs only when recording, in loop mode or with a positive state. On success
     * recording display is stopped and the screen navigates, and the buttons return 3 s later.
     */
    fun enterToAlbum() {
        showDialog()
        event.onEnableBtnList(false)
        viewModelScope.launch {
            if (System.currentTimeMillis() - lastPhotoTime < 2000 || System.currentTimeMillis() - lastResumeTime < 1500) {
                println("========= -lastPhotoTime < 2000")
                delay(600)
            }
            stopPlay()
            delay(200)
            val service = getService()
            // JL cases and cards that are not ready skip the switch with a success result;
            // isSdReady is not called for JL because of the short-circuit.
            val setModeAsync = if (service is JLCase || !(service.isSdReady().dataValue as Boolean)) {
                ApiResult(0, dataValue = true)
            } else {
                val shouldSwitch = if (event.isLoopRecording()) {
                    true
                } else {
                    val time = (service.getStateAsync().dataValue as Int)
                    time > 0
                }
                if (shouldSwitch) {
                    val result = service.setModeAsync(CaseMode.CASE_MODE_VIDEO, false)
                    // Only the setModeAsync result decides success; the resetAsync result is
                    // ignored.
                    service.resetAsync()
                    result
                } else {
                    ApiResult(0, dataValue = true)
                }
            }
            if (setModeAsync.isSuccess()) {
                // GalsaRix can return success with a false value. That is handled as a failure
                // and the preview is replayed.
                if (service is GalsaRix && setModeAsync.dataValue as Boolean == false) {
                    dismissDialog()
                    event.onEnableBtnList(true)
                    event.onShowToast(R.string.yizhi_album_entry_failed)
                    play()
                    return@launch
                }
                // Reports recording as stopped and stops the timer before navigating, so no ticks
                // arrive after the screen is left.
                if (recTimer.isRunning()) {
                    event.onShutterResult(ShutterResult(ShutterAction.ActionVideoStop, true, CaseMode.CASE_MODE_VIDEO))
                    recTimer.stop()
                }
                delay(200)
                dismissDialog()
                event.enterToAlbum()
                delay(3000)
                event.onEnableBtnList(true)
            } else {
                dismissDialog()
                event.onEnableBtnList(true)
                // Only GalsaRix replays the preview after a failed switch; other cases stay
                // stopped until the next resume.
                if (getService() is GalsaRix) {
                    event.onShowToast(R.string.yizhi_album_entry_failed)
                    play()
                }
            }
        }
    }

    /**
     * GalsaRix leaves at once and the UI performs the switch itself. The guard blocks a second
     * entry and an entry while leaving. yiZhiSettingsOpening is cleared on the next resume, which
     * also re-enables the buttons.
     */
    fun enterToSetting() {
        val isYiZhi = getService() is GalsaRix
        if (isYiZhi) {
            if (yiZhiSettingsOpening || leavingPreview) {
                return
            }
            yiZhiSettingsOpening = true
            val isLoop = event.isLoopRecording()
            // The same photo and resume guard as enterToAlbum, computed here and passed to the
            // screen instead of awaited.
            val delay = if (System.currentTimeMillis() - lastPhotoTime < 2000 ||
                System.currentTimeMillis() - lastResumeTime < 1500) 600L else 0L
            event.onEnableBtnList(false)
            // Clearing both flags and bumping the generation makes any play coroutine already in
            // flight return at its next check.
            previewShouldBePlaying = false
            previewPlayRequestInFlight = false
            yiZhiPreviewGeneration++
            retryPlayJob?.cancel()
            // The timer stops without a stop result being reported to the screen.
            recTimer.stop()
            event.enterToSetting(delay, isLoop)
            return
        }
        // Non-GalsaRix cases stop the preview the same way as enterToAlbum. GK switches nothing,
        // and JL asks for SETTING_IN, whose result decides. Other cases with a ready card follow
        // the album rule, except MStar, which is handled below.
        showDialog()
        event.onEnableBtnList(false)
        viewModelScope.launch {
            if (System.currentTimeMillis() - lastPhotoTime < 2000 || System.currentTimeMillis() - lastResumeTime < 1500) {
                println("========= -lastPhotoTime < 2000")
                delay(600)
            }
            stopPlay()
            delay(200)
            val service = getService()
            var setModeAsync: ApiResult<*> = ApiResult(0, dataValue = true)
            if (service is GkCase) {
                // GK enters the settings without switching the case mode
            } else if (service is JLCase) {
                setModeAsync = service.setCaseMode(CaseMode.CASE_MODE_SETTING_IN)
            } else if (service.isSdReady().dataValue as Boolean && service !is MStarCaseStrategy) {
                if (event.isLoopRecording()) {
                    setModeAsync = service.setModeAsync(CaseMode.CASE_MODE_VIDEO, false)
                    service.resetAsync()
                } else {
                    val time = (service.getStateAsync().dataValue as Int)
                    if (time > 0) {
                        setModeAsync = service.setModeAsync(CaseMode.CASE_MODE_VIDEO, false)
                        service.resetAsync()
                    }
                }
            }
            // MStar switches to video mode only while recording, then always enters the settings mode
            if (service is MStarCaseStrategy) {
                // MStar results are ignored, so setModeAsync stays at its default success value
                // for this case.
                val getStateAsync = service.getStateAsync()
                println("igtdyasdgysdfafuaid ${getStateAsync.dataValue}")
                if (getStateAsync.isSuccess()) {
                    val time = getStateAsync.dataValue as Int
                    if (time > 0) {
                        service.setModeAsync(CaseMode.CASE_MODE_VIDEO, false)
                    }
                }
                service.resetAsync()
                service.setCaseMode(CaseMode.CASE_MODE_SETTING_IN)
            }
            // Only JL also checks the returned value; false counts as a failure and restores the
            // preview with restoreRecording true.
            if (setModeAsync.isSuccess()) {
                val jlCase = getService() as? JLCase
                if (jlCase != null && setModeAsync.dataValue as Boolean == false) {
                    dismissDialog()
                    event.onShowToast(R.string.failed_setting)
                    event.onEnableBtnList(true)
                    Log.w("ControlViewModel", "JL settings entry unconfirmed; restoring preview")
                    restartJlPreview(jlCase, true)
                    return@launch
                }
                if (recTimer.isRunning()) {
                    event.onShutterResult(ShutterResult(ShutterAction.ActionVideoStop, true, CaseMode.CASE_MODE_VIDEO))
                    recTimer.stop()
                }
                delay(200)
                dismissDialog()
                event.enterToSetting()
                delay(3000)
                event.onEnableBtnList(true)
            } else {
                dismissDialog()
                event.onShowToast(R.string.failed_setting)
                event.onEnableBtnList(true)
                val jlCase = getService() as? JLCase
                if (jlCase != null) {
                    Log.w("ControlViewModel", "JL settings entry unconfirmed; restoring preview")
                    restartJlPreview(jlCase, true)
                }
            }
        }
    }

    /**
     * The lock request result decides the toast. A HaiSiCase with the YHS924. session prefix or
     * needsWorkaround() always gets the locked text without asking isLock. Otherwise isLock true
     * gives text_locked and false gives text_already_lock.
     */
    fun lock() {
        showDialog()
        val isReady = getService().isSdReady().dataValue as Boolean
        if (!isReady) {
            dismissDialog()
            event.onNoSDCard()
        } else {
            viewModelScope.launch {
                val activeCase = getService()
                val locked = activeCase.isEnabledAsync()
                if (locked.isSuccess()) {
                    if (activeCase is HaiSiCase && (activeCase.sessionId.startsWith("YHS924.") || activeCase.needsWorkaround())) {
                        event.onShowToast(R.string.text_locked)
                        dismissDialog()
                        return@launch
                    }
                    if (activeCase.isLock().dataValue as Boolean) {
                        event.onShowToast(R.string.text_locked)
                    } else {
                        event.onShowToast(R.string.text_already_lock)
                    }
                    dismissDialog()
                } else {
                    event.onShowToast(R.string.opt_failed)
                    dismissDialog()
                }
            }
        }
    }

    /**
     * When credentials' first value is not "1", the saved setting is cleared and the album opens.
     * When it is "1", a second value of "0" asks for a new password. Otherwise an unauthorised
     * phone or an empty saved password asks for one to be entered, and a saved password that
     * passes checkPassword opens the album.
     */
    fun checkEncryption() {
        showDialog()
        viewModelScope.launch {
            val wifiCredentials = getService().getWifiCredentials()
            val encrypted = wifiCredentials.first == "1"
            if (!encrypted) {
                //没有加密功能，直接走其余逻辑
                AppContext.currentSetting = ""
                // enterToAlbum shows its own dialog and launches its own coroutine, so this
                // coroutine ends while the album entry is still running.
                enterToAlbum()
            } else { //支持加密功能，判断手机要不要走app内部密码或者手机密码验证
                println("HYHcheckEncryption  设备支持加密功能")
                val isPwd = wifiCredentials.second == "0"
                if (isPwd) { //app内部走输入密码就好了
                    println("HYHcheckEncryption  设备没设置密码")
                    event.setFilePwd(true)
                    dismissDialog()
                } else { //设备开启加密了
                    println("HYHcheckEncryption  设备已经设置密码，验证手机有没有权限访问")
                    val access = getService().isAuthorized(AppContext.currentSetting).dataValue as Boolean
                    if (!access) { //没有权限访问，去输入密码
                        println("HYHcheckEncryption  手机没有权限访问，去输入密码")
                        event.setFilePwd(false)
                        dismissDialog()
                    } else { //有权限访问，去验证保存的本地密码
                        println("HYHcheckEncryption  手机有访问权限，去验证本地保存的密码")
                        val pwd = AppSettings.instance.filePassword
                        if (pwd.isEmpty()) { //有权限，但是本地没保存密码
                            println("HYHcheckEncryption  有权限但本地没保存密码，可能是App被清除数据了，重新输入或者设置密码")
                            event.setFilePwd(false)
                            dismissDialog()
                        } else { //本地保存了密码，验证一次
                            val check = getService().checkPassword(pwd, AppContext.currentSetting)
                            if (check) {
                                println("HYHcheckEncryption  验证成功")
                                enterToAlbum()
                            } else {
                                println("HYHcheckEncryption  验证失败，设备可能被别的手机修改过密码了，重新输入或者修改密码")
                                event.setFilePwd(false)
                                dismissDialog()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Verifies the new password with the given uuid after changing it. Only a verified password is
     * stored in AppSettings, and it is stored right after enterToAlbum has been launched.
     */
    fun changeFilePwd(pwd: String, uuid: String) {
        viewModelScope.launch {
            showDialog()
            println("HYHcheckEncryption  修改密码并验证 $pwd")
            val set = getService().changePassword("12345678", pwd)
            if (set) {
                println("HYHcheckEncryption  修改密码成功")
                val access = getService().checkPassword(pwd, uuid)
                if (access) {
                    println("HYHcheckEncryption  验证密码成功")
                    enterToAlbum()
                    //把一个正确的密码保存到本地
                    AppSettings.instance.filePassword = pwd
                } else {
                    println("HYHcheckEncryption  验证密码失败")
                    event.toast(R.string.file_lock_check_pwd_fail)
                    dismissDialog()
                }
            } else {
                println("HYHcheckEncryption  修改密码失败")
                event.toast(R.string.file_lock_change_pwd_fail)
                dismissDialog()
            }
        }
    }

    /**
     * A password that passes checkPassword opens the album and is stored locally; a wrong one
     * shows a toast and closes the dialog.
     */
    fun checkFilePwd(pwd: String, uuid: String) {
        viewModelScope.launch {
            showDialog()
            println("HYHcheckEncryption  验证密码 $pwd")
            val access = getService().checkPassword(pwd, uuid)
            if (access) {
                println("HYHcheckEncryption  验证密码成功")
                enterToAlbum()
                //把一个正确的密码保存到本地
                AppSettings.instance.filePassword = pwd
            } else {
                println("HYHcheckEncryption  验证密码失败")
                event.toast(R.string.file_lock_check_pwd_fail)
                dismissDialog()
            }
        }
    }

    /**
     * leavingPreview makes this run once and also blocks play and the GalsaRix settings entry. A
     * failed exit on GalsaRix is only logged, and the screen still returns home.
     */
    fun onBack() {
        if (leavingPreview) {
            return
        }
        leavingPreview = true
        showDialog()
        retryPlayJob?.cancel()
        // For GK, clearing the preview flags stops a later completion or first-frame callback from
        // retrying or closing the dialog.
        if (getService().type == ChipType.GK) {
            previewShouldBePlaying = false
            previewPlayRequestInFlight = false
        }
        viewModelScope.launch {
            // Pauses the case, waits 200 ms, then stops and releases the player. The heartbeat
            // stops here for every case, before the case is switched to CONTROL_OUT.
            getService().onPause()
            delay(200)
            liveViewPlayer?.stop()
            liveViewPlayer?.release()
            stopHeart()
            val setMode = getService().setCaseMode(CaseMode.CASE_MODE_CONTROL_OUT)
            if (getService() is GalsaRix && setMode.dataValue as Boolean == false) {
                DvrLog.logDebug("YiZhi exitrecorder failed while leaving preview")
            }
            // Home is reached 300 ms after the mode call, whatever its result.
            delay(300)
            dismissDialog()
            event.onBackHome()
        }
    }

    /**
     * Starts at 3 when polling begins; a value of 0 or less ends the polling loop, and
     * stopCheckRecordStatus sets -1.
     */
    private var checkCount: Int = -1
    private fun stopCheckRecordStatus() {
        checkCount = -1
        checkJob?.cancel()
    }

    /**
     * Set by switchCamera for JL so that the next 9102 event loads the new camera's stream and
     * closes the dialog.
     */
    private var pendingSwitchPreviewStart = false
    private var jlPreviewRestartJob: kotlinx.coroutines.Job? = null

    /**
     * Marks a JL preview as pending and cancels any earlier restart. It then stops the player,
     * optionally waits for the settings menu to close, and asks the device to prepare the preview.
     * A false readiness clears the flags and the dialog. Otherwise playback waits for the next
     * 9102 event.
     */
    private fun restartJlPreview(jlCase: JLCase, restoreRecording: Boolean = false) {
        pendingJlPreviewPlay = true
        restartingJlPreview = true
        jlPreviewRestartJob?.cancel()
        jlPreviewRestartJob = viewModelScope.launch {
            liveViewPlayer?.stop()
            // Give the device at most 2.5 s to leave the settings before the preview restarts
            if (restoreRecording) {
                // withTimeoutOrNull returns null when the 2.5 s pass, and the restart goes on
                // without an error.
                withTimeoutOrNull(2500L) {
                    jlCase.ensureSettingsMenuClosed()
                }
            }
            val previewReady = jlCase.capturePreviewReady()
            if (!(previewReady.dataValue as Boolean)) {
                restartingJlPreview = false
                pendingJlPreviewPlay = false
                dismissDialog()
            }
        }
    }

    /**
     * Clears currentSetting when encryption is unsupported, then binds every 3 s for GalsaRix
     * and every 5 s for other cases. HaiSi binds only with errorCode 1 and AppContext.isAgreed
     * false. isHeartWorking is checked after each wait as well as on cancel.
     */
    private fun startHeart() {
        isHeartWorking = true
        heartJob = viewModelScope.launch(Dispatchers.IO) {
            // The credentials are read on the IO dispatcher before any bind. A stopHeart during
            // that read is noticed on the check below.
            val wifiCredentials = getService().getWifiCredentials()
            println("dsyfghuogfabhj ="+wifiCredentials.first+" ="+AppContext.currentSetting)
            if (wifiCredentials.first != "1") {
                //不支持加密功能的时候，置空验证码
                AppContext.currentSetting = ""
            }
            println("dsyfghuogfabhj ="+wifiCredentials.first+" ="+AppContext.currentSetting)
            if (!isHeartWorking) {
                return@launch
            }
            delay( if (getService() is GalsaRix) 3000L else 5000L )
            while (true) {
                val service = getService()
                // Cases other than GalsaRix and HaiSiCase do nothing on each pass, but the loop
                // keeps running every 5 s.
                when (service) {
                    is GalsaRix -> {
                        service.bindDeviceAsync(AppContext.currentSetting)
                    }

                    is HaiSiCase -> {
                        if (service.errorCode == 1) {
                            if (!AppContext.isAgreed) {
                                println("gsyudgadyagdyug  ${AppContext.currentSetting}")
                                service.bindDeviceAsync(AppContext.currentSetting)
                            }
                        }
                    }
                }
                if (!isHeartWorking) {
                    return@launch
                }
                delay( if (getService() is GalsaRix) 3000L else 5000L )
            }
        }
    }

    private fun stopHeart() {
        isHeartWorking = false
        heartJob?.cancel()
    }

    private fun startRtspHeart() {
        if (getService() is HaiSiCase) {
            if (rtspTask == null) {
                rtspTask = ConditionalTask(true) {
                    if (rtspClient == null) {
                        rtspClient = RtspClient()
                        rtspClient?.setOptions(RtspOptions())
                        rtspClient?.setListener(this@ControlViewModel)
                    }
                    rtspClient?.connect(
                        (getService().getRtspUrl(currentCameraId.toString()).dataValue as String).replace(
                            ".254/",
                            ".254:554/"
                        ), URI((getService().getRtspUrl(currentCameraId.toString()).dataValue as String))
                    )
                }
                timerTaskManager.schedule(rtspTask!!, 5000, 5000)
                timerTaskManager.start()
            } else {
                rtspClient?.transport?.disconnect()
                rtspTask?.isEnabled = true
                timerTaskManager.start()
            }
        }
    }

    private fun stopRtspHeart() {
        if (getService() is HaiSiCase) {
            rtspTask?.isEnabled = false
            viewModelScope.launch(Dispatchers.IO) {
                rtspClient?.teardown(
                    URI((getService().getRtspUrl(currentCameraId.toString()).dataValue as String).replace(
                        ".254/",
                        ".254:554/"
                    ))
                )
                rtspClient?.close()
            }
        }
    }

    /**
     * HaiSi and ChipType.YiZhi cases keep the player running during the switch, and others stop
     * it; GK also clears its preview flags and retry. The index wraps around: normally 0 and 1
     * alternate, while HaiSi with errorCode 2 or 3 cycles 0, 1, 2, 0.
     */
    fun switchCamera() {
        showDialog()
        viewModelScope.launch {
            val currentCase = getService()
            val keepYiZhiPreview = currentCase.type == ChipType.YiZhi

            if (currentCase is HaiSiCase || keepYiZhiPreview) {
            } else {
                if (currentCase.type == ChipType.GK) {
                    previewShouldBePlaying = false
                    previewPlayRequestInFlight = false
                    retryPlayJob?.cancel()
                }
                liveViewPlayer?.stop()
            }
            var nextId = currentCameraId + 1
            val maxCameraId = if (currentCase is HaiSiCase && (currentCase.errorCode == 2 || currentCase.errorCode == 3)) {
                2
            } else {
                1
            }
            if (nextId > maxCameraId) {
                nextId = 0
            }
            // Set before switchCamera is called so a 9102 event raised during the switch is
            // already matched.
            pendingSwitchPreviewStart = getService() is JLCase
            val switchSuccess = getService().switchCamera(nextId)
            if (switchSuccess.dataValue as Boolean) {
                currentCameraId = nextId
                event.haveMirror(currentCameraId == 1 && getService().sessionId.contains("S610"))
            } else {
                pendingSwitchPreviewStart = false
                event.onShowToast(R.string.opt_failed)
            }
            // Skipped for YiZhi, for a pending JL start (handled by event 9102), and for HaiSi
            // unless more than one feature flag is enabled. GK restarts through play without its
            // 350 ms wait; others only swap the data source.
            if (!keepYiZhiPreview && !pendingSwitchPreviewStart &&
                (getService() !is HaiSiCase || FeatureFlags.enabledFlags.size > 1)
            ) {
                if (getService().type == ChipType.GK) {
                    play(waitForGkRtspReady = false)
                } else {
                    liveViewPlayer?.setDataSource((getService().getRtspUrl(currentCameraId.toString()).dataValue) as String)
                }
            }
            // For a pending JL start the dialog stays open until the 9102 handler closes it.
            if (!pendingSwitchPreviewStart) dismissDialog()
        }
    }

    /**
     * Same rule as event 9103: more than one camera when zoomLevel is above 1.
     */
    fun hasFrontRear(): Boolean {
        return getService().zoomLevel > 1
    }

    /**
     * Set once in setUpLiveViewPlayer; every use goes through a safe call, so calls before setup
     * do nothing.
     */
    internal var liveViewPlayer: VideoPlayer? = null
    @Volatile
    private var previewPlayRequestInFlight = false
    @Volatile
    internal var previewShouldBePlaying = false
    /**
     * The single retry coroutine from onPlayComplete; play, stopPlay, pause, stop, destroy,
     * onBack, JL event 9104 and settings entry cancel it.
     */
    private var retryPlayJob: kotlinx.coroutines.Job? = null
    /**
     * Incremented by stopPlay and enterToSetting for GalsaRix; play compares its snapshot against
     * it.
     */
    private var yiZhiPreviewGeneration = 0

    /**
     * Attaches the case's player to the view only once. When the case has no player, nothing is
     * bound, and later preview calls have no effect.
     */
    fun setUpLiveViewPlayer(viewGroup: ViewGroup) {
        if (liveViewPlayer == null) {
            val videoPlayer = getService().player
            if (videoPlayer == null) {
                return
            }
            videoPlayer.attachView(viewGroup, playerListener)
            liveViewPlayer = videoPlayer
        }
    }

    /**
     * Counts consecutive ended streams for the retry policy; reset to 0 on a rendered frame, on
     * giving up, and by stopPlay for GalsaRix.
     */
    var playNumber = 0

    /**
     * Starts the preview stream. For GK and GalsaRix, previewPlayRequestInFlight allows only one
     * request at a time. It is cleared on the first frame, on completion and on the failure paths.
     * previewShouldBePlaying records whether a preview is still wanted. isFirstPreview turns false
     * only once a data source has been set.
     */
    internal fun play(waitForGkRtspReady: Boolean = true) {
        if (leavingPreview) {
            return
        }
        val isGkPreview = getService().type == ChipType.GK
        val isYiZhiPreview = getService() is GalsaRix
        // A second request for GK or GalsaRix is dropped while one is in flight.
        if ((isGkPreview || isYiZhiPreview) && previewPlayRequestInFlight) {
            return
        }
        if (isGkPreview || isYiZhiPreview) {
            previewPlayRequestInFlight = true
            previewShouldBePlaying = true
        }
        // This generation snapshot is compared after every suspension. stopPlay and the GalsaRix
        // branch of enterToSetting increment yiZhiPreviewGeneration, so a coroutine started before
        // either of them exits at its next check instead of playing.
        val yiZhiGeneration = yiZhiPreviewGeneration
        retryPlayJob?.cancel()
        viewModelScope.launch {
            // Later previews show a dialog with a 6 s timeout and also post a dismissal after 3 s
            // on the looper of the thread running this coroutine, while isInit lets
            // onFirstFrameRender close it.
            if (!isFirstPreview) {
                isInit = true
                showDialog(timeOut = 6000L)
                Handler().postDelayed({
                    dismissDialog()
                }, 3000)
            }
            DvrLog.logDebug("rtspPlay 开始播放视频流  ")

            if (getService() is GalsaRix) {
                val yiZhiCase = getService() as GalsaRix
                // Pending case work is stopped before entering the recorder session; a failed
                // entry clears the in-flight flag and loading state without retrying.
                AppExitNotifier.stopPendingCase(yiZhiCase)
                // GalsaRix state can change while stopPendingCase and enterRecorderSession
                // suspend. The same conditions are therefore checked again after each of them.
                if (leavingPreview || !isActiveVisible || !previewShouldBePlaying
                    || yiZhiGeneration != yiZhiPreviewGeneration
                ) {
                    return@launch
                }
                val enteredRecorder = yiZhiCase.enterRecorderSession()
                if (!enteredRecorder) {
                    previewPlayRequestInFlight = false
                    DvrLog.logDebug("YiZhi enterrecorder failed; preview playback skipped")
                    event.onVideoStreamLoading(false)
                    dismissDialog()
                    return@launch
                }
                if (leavingPreview || !isActiveVisible || !previewShouldBePlaying
                    || yiZhiGeneration != yiZhiPreviewGeneration
                ) {
                    return@launch
                }
            }
            // A null URL becomes an empty string; only GK and HaiSi stop on a blank URL, and other
            // cases pass it to the player as it is.
            val streamUrl = (getService().getRtspUrl(currentCameraId.toString()).dataValue) as String? ?: ""
            if ((isGkPreview || getService() is HaiSiCase) && streamUrl.isBlank()) {
                previewPlayRequestInFlight = false
                previewShouldBePlaying = false
                DvrLog.logDebug(
                    "Preview playback skipped: empty stream URL chip=" +
                        "${getService().type} camera=$currentCameraId"
                )
                event.onVideoStreamLoading(false)
                dismissDialog()
                return@launch
            }
            // GK waits 350 ms before playing unless the caller passes false, as switchCamera does;
            // a stop during that wait ends the request.
            if (isGkPreview && waitForGkRtspReady) {
                delay(350)
            }
            if (isGkPreview && !previewShouldBePlaying) {
                previewPlayRequestInFlight = false
                return@launch
            }
            if (isYiZhiPreview && (leavingPreview || !isActiveVisible || !previewShouldBePlaying
                    || yiZhiGeneration != yiZhiPreviewGeneration)
            ) {
                return@launch
            }
            liveViewPlayer?.setDataSource(streamUrl)
            isFirstPreview = false
        }
    }

    /**
     * GalsaRix stops the player synchronously. Other cases stop it inside a coroutine.
     */
    private fun stopPlay() {
        // Clearing the flags makes an in-flight GK or GalsaRix play return at its next check.
        if (getService().type == ChipType.GK || getService() is GalsaRix) {
            previewShouldBePlaying = false
            previewPlayRequestInFlight = false
        }
        if (getService() is GalsaRix) {
            yiZhiPreviewGeneration++
            playNumber = 0
        }
        retryPlayJob?.cancel()
        if (getService() is GalsaRix) {
            liveViewPlayer?.stop()
        } else {
            viewModelScope.launch {
                liveViewPlayer?.stop()
            }
        }
    }

    /**
     * Time of the last resume, used for the 1500 ms guard in album and settings entry.
     */
    private var lastResumeTime = 0L

    /**
     * Passed to the player in setUpLiveViewPlayer; its callbacks drive the loading state, dialog
     * and retries.
     */
    private val playerListener = object : PlayerListener {
        override fun onPlayPrepare() {
            println("==play aaa onPlayPrepare")
            event.onVideoStreamLoading(true)
        }

        // Retry policy after the stream ends. GalsaRix ignores the end when no preview is
        // wanted, the screen is leaving or hidden, or a retry is already running. With errorCode 2
        // or 3 the wait grows with playNumber: 600 ms per attempt for 2 and 900 ms for 3, so the
        // third attempt under 3 waits 2700 ms. errorCode 2 gives up at the second attempt, while 3
        // keeps reconnecting through the connect dialog. Any other case retries once after 800 ms
        // and reports playErroe on the second end.
        override fun onPlayComplete(error: Boolean) {
            if (getService() is GalsaRix &&
                (!previewShouldBePlaying || leavingPreview || !isActiveVisible ||
                    retryPlayJob?.isActive == true)
            ) {
                return
            }
            println("==play aaa onPlayComplete =${error}  =${playNumber}")
            println("sdioyfhsuidgsdh ${playNumber}")
            DvrLog.logDebug("rtspPlay onPlayComplete")
            // Clearing the in-flight flag here lets the retry's later play call pass the guard in
            // play.
            previewPlayRequestInFlight = false
            event.onVideoStreamLoading(false)
            dismissDialog()
            if (getService().type == ChipType.GK && !previewShouldBePlaying) {
                return
            }
            retryPlayJob?.cancel()
            retryPlayJob = viewModelScope.launch {
                // GK counts an end here before the errorCode check, which counts it again. With
                // any other errorCode a first GK end goes from 0 to 1 to 2 and reports playErroe
                // at once. With errorCode 2 it reaches 2 after a 1200 ms wait and gives up.
                if (getService().type == ChipType.GK) {
                    playNumber++
                    if (playNumber >= 2) {
                        previewPlayRequestInFlight = false
                        event.playErroe()
                        delay(500)
                        dismissDialog()
                        return@launch
                    }
                }

                delay(100)
                // With errorCode 2 or 3, no play call follows here. After the wait the connect
                // dialog opens and the case is told the link dropped. errorCode 3 never resets the
                // counter here, so only a rendered frame does.
                if ((getService().errorCode == 2 || getService().errorCode == 3)) {
                    println("yosdufyhosguihsg ${getService().errorCode}")
                    playNumber++
                    if (getService().errorCode == 2) delay(playNumber * 600L) else delay(playNumber * 900L)
                    if (getService().errorCode == 2 && playNumber >= 2) {
                        previewPlayRequestInFlight = false
                        event.playErroe()
                        playNumber = 0
                        dismissDialog()
                        return@launch
                    }

                    showDialog()
                    event.onShowConnectDialog()
                    // GkCase gets a disconnected status with the auto-reconnect text, HaiSiCase
                    // gets onWifiDisconnected, and other cases get no call.
                    when (getService()) {
                        is GkCase -> {
                            (getService() as GkCase).onConnectStatusChanged(false, R.string.will_auto_reconnect)
                        }
                        is HaiSiCase -> {
                            (getService() as HaiSiCase).onWifiDisconnected()
                        }
                    }
                } else {
                    // Other cases: the first end waits 800 ms and calls play; the second reports
                    // playErroe and resets the count.
                    playNumber++
                    previewPlayRequestInFlight = false
                    if (playNumber >= 2) {
                        event.playErroe()
                        playNumber = 0
                        dismissDialog()
                    } else {
                        delay(800)
                        play()
                    }
                }
            }
        }

        // A rendered frame counts as success, so the retry counter goes back to 0. The dialog
        // closes 800 ms later, unless a GK or GalsaRix preview was stopped in the meantime. In
        // that case isInit stays true.
        override fun onFirstFrameRender() {
            println("==play aaa onFirstFrameRender")
            previewPlayRequestInFlight = false
            event.onVideoStreamLoading(false)
            playNumber = 0
            // Only a restart that set isInit has its dialog closed here.
            if (isInit) {
                println("======= play onFirstFrameRender  dismissDialog")
                viewModelScope.launch(Dispatchers.Main) {
                    delay(800)
                    if ((getService().type == ChipType.GK || getService() is GalsaRix) && !previewShouldBePlaying) {
                        return@launch
                    }
                    dismissDialog()
                    isInit = false
                }
            }
        }
    }

    /**
     * Offers the mirror option for camera 1 when sessionId contains "S610" or "S680"; initEvent,
     * onLifecycleResume and switchCamera test only "S610".
     */
    fun refreshMirrorState() {
        val hasMirrorModel = getService().sessionId.contains("S610") || getService().sessionId.contains("S680")
        val mirrorAvailable = currentCameraId == 1 && hasMirrorModel
        event.haveMirror(mirrorAvailable)
    }

    /**
     * Sends "1" when storagePath is "0" and "0" for any other value, under parameter "3118"; the
     * dialog closes whatever the result.
     */
    fun setMirror() {
        showDialog()
        viewModelScope.launch {
            val nextMirrorValue = if (getService().storagePath == "0") {
                "1"
            } else {
                "0"
            }
            getService().setParameter("3118",nextMirrorValue)
            dismissDialog()
        }
    }

    /**
     * GK only: 500 ms after start it calls stopRecordingAsync and then reports front and rear
     * cameras from zoomLevel.
     */
    private fun refreshGkCameraNum() {
        if (getService().type != ChipType.GK) return
        viewModelScope.launch {
            delay(500L)
            getService().stopRecordingAsync()
            event.onCameraNumChanged(getService().zoomLevel > 1)
        }
    }

    /**
     * JL only, and once per view model because the flag is set before the coroutine starts. It
     * waits 300 ms on IO, and runCatching turns any exception from syncTime into a log line.
     */
    private fun autoSyncTimeOnce() {
        if (getService() !is JLCase) {
            return
        }
        if (hasAutoSyncedTime) {
            return
        }
        hasAutoSyncedTime = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(300)
            runCatching { getService().syncTime() }
                .onSuccess { DvrLog.logDebug("auto sync time success=${it.isSuccess()}") }
                .onFailure { DvrLog.logDebug("auto sync time failed: $it") }
        }
    }

    private var hasAutoSyncedTime = false

    /**
     * Every RtspListener callback only writes a debug log line.
     */
    override fun response(request: RtspRequest?, method: RtspMethod?, response: RtspResponse?) {
        DvrLog.logDebug("rtsp response  request=$method   response=$response")
    }

    override fun requestFailed(request: RtspRequest?, method: RtspMethod?, cause: Throwable?) {
        DvrLog.logDebug("rtsp requestFailed  request=$method  cause=$cause")
    }

    override fun mediaDescriptor(request: RtspRequest?, descriptor: String?) {
        DvrLog.logDebug("rtsp mediaDescriptor  descriptor=$descriptor")
    }

    override fun generalError(request: RtspRequest?, throwable: Throwable?) {
        DvrLog.logDebug("rtsp generalError  error=$throwable")
    }
}
