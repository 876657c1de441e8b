/*
 * Runs the live-preview control screen. It binds the record, lock, photo, mirror, lens, album,
 * settings, fullscreen and guide-line buttons to ControlViewModel calls, and implements
 * ControlViewModel.Event so the view model can push recording state, timer ticks, dialogs and
 * toasts back into the views. The record button's selected flag is the on-screen recording state:
 * clicks toggle it, shutter results and initWorkState set it, and isLoopRecording reads it. On
 * orientation changes the fragment applies ConstraintSets cloned from the portrait and landscape
 * layouts to the existing views instead of inflating a new view.
 */
package player2

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import app.camera.core.FeatureFlags
import app.camera.core.ShutterAction
import app.core.AppSettings
import app.dvr.DeviceUtils
import app.dvr.DvrLog
import app.media2.LocalAlbumSaf
import app.shutter.ShutterResult
import app.ui.ActivityStack
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.throttleClickDefault
import com.drameria.common.ex.throttleClickDisableOthersDefault
import com.drameria.widget.PressImageView
import com.drameria.widget.PressResourceImageView
import com.drameria.widget.PressTextView
import com.drameria.widget.RecStatusTextView
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.ui.activity.MainActivity
import com.renvofen.shhcdvcam.viewmodel.ControlViewModel
import app.camera.model.RecordingStatus

/**
 * Live preview control screen: recording, photo, lock, lens switch, settings and file entry buttons.
 */
class ControlFragment: BaseSupportFragment<ControlViewModel>(),ControlViewModel.Event {
    /**
     * Buttons that are passed as the "others" list to throttleClickDisableOthersDefault and
     * switched together by onEnableBtnList. The record button, preview back, mirror, fullscreen
     * and guide-line buttons are not in this list, so onEnableBtnList never changes them.
     */
    private val clickableViews: MutableList<View> = mutableListOf()

    companion object {
        // The arguments Bundle is attached empty; nothing is read from it in this class.
        fun newInstance(): ControlFragment {
            val args = Bundle()
            val fragment = ControlFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        // The same layout also supplies the portrait constraints that applyOrientationLayout
        // clones when the device returns from landscape.
        return R.layout.fragment_control
    }

    /**
     * Holds the most recently shown password or play-error dialog so onDestroyView can dismiss it;
     * each new dialog replaces the reference to the previous one.
     */
    private var dialog: AlertDialog? = null

    /**
     * 收集可点击按钮并绑定各按钮的点击事件
     */
    override fun onPreInit() {
        // The list is filled once here and then read by every throttled click and by
        // onEnableBtnList.
        clickableViews.add(requireView().findViewById(R.id.viewBack))
        clickableViews.add(requireView().findViewById(R.id.viewVideoLock))
        clickableViews.add(requireView().findViewById(R.id.viewTakePhoto))
        clickableViews.add(requireView().findViewById(R.id.viewLensSwitch))
        clickableViews.add(requireView().findViewById(R.id.viewLocalFile))
        clickableViews.add(requireView().findViewById(R.id.viewSetting))
        clickableViews.add(requireView().findViewById(R.id.viewDeviceFile))

        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            viewModel.onBack() // 左上角点击事件
        }

        // If the host activity supports fullscreen and is currently in fullscreen orientation,
        // this button only leaves fullscreen; otherwise it acts like the top-left back button.
        requireView().findViewById<PressImageView>(R.id.viewPreviewBack).setOnClickListener { view ->
            val fs = requireActivity() as? FullscreenChangeActivity<*>
            if (fs != null && fs.isFullscreenOrientation) {
                fs.setFullscreen(false)
            } else {
                viewModel.onBack()
            }
        }
        // 录制
        requireView().findViewById<PressImageView>(R.id.viewRecord).setOnClickListener { view ->
            val views = arrayListOf<View>()
            // A new list is built for each click, so the throttle helper gets its own copy of
            // clickableViews rather than the shared field.
            views.addAll(clickableViews)
            view.throttleClickDisableOthersDefault(views){
                // 录制
                requireView().findViewById<PressImageView>(R.id.viewRecord).isSelected = !requireView().findViewById<PressImageView>(R.id.viewRecord).isSelected
                // The selected flag is flipped before the call, so record(true) asks to start and
                // record(false) asks to stop. Shutter results later set the flag again through
                // setRecordingUi.
                viewModel.record(requireView().findViewById<PressImageView>(R.id.viewRecord).isSelected)
            }

        }

        requireView().findViewById<PressResourceImageView>(R.id.viewVideoLock).setOnClickListener { view ->
            val views = arrayListOf<View>()
            views.addAll(clickableViews)
            view.throttleClickDisableOthersDefault(views){
                viewModel.lock()
            }
        }

        requireView().findViewById<PressResourceImageView>(R.id.viewTakePhoto).setOnClickListener { view ->
            val views = arrayListOf<View>()
            views.addAll(clickableViews)
            view.throttleClickDisableOthersDefault(views){
                viewModel.photo() // 拍照
            }

        }

        requireView().findViewById<ImageView>(R.id.mirrorPre).setOnClickListener { view ->
            view.throttleClickDefault{
                viewModel.setMirror()
            }
        }


        // 镜头切换
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).setOnClickListener { view ->
            val views = arrayListOf<View>()
            views.addAll(clickableViews)
            view.throttleClickDisableOthersDefault(views){
                viewModel.switchCamera()
            }
        }
        // 本地文件
        requireView().findViewById<PressResourceImageView>(R.id.viewLocalFile).setOnClickListener { view ->
            val views = arrayListOf<View>()
            views.addAll(clickableViews)
            view.throttleClickDisableOthersDefault(views){
                // The album opens at once if isGoogleBuild is true or storage permission is held.
                // Otherwise only the permission request runs, and the user must tap again after
                // granting it.
                if (LocalAlbumSaf.isGoogleBuild() || checkStoragePermission()) {
                    val intent = Intent(requireContext(), ContentActivity::class.java)
                    // Opens ContentActivity with startType 5. enterToSetting and enterToAlbum use
                    // the same key with 3 and 2.
                    intent.putExtra("startType", 5)
                    startActivity(intent)
                } else {
                    requestStoragePermissions()
                }
            }
        }
        // 设置页
        requireView().findViewById<PressResourceImageView>(R.id.viewSetting).setOnClickListener { view ->
            view.throttleClickDefault{
                viewModel.enterToSetting()
            }
        }

        // 文件列表
        requireView().findViewById<PressResourceImageView>(R.id.viewDeviceFile).setOnClickListener { view ->
            view.throttleClickDefault{
                // Uses the same permission gate as the local-file button, but when it passes, the
                // view model's encryption check runs instead of an activity being started here.
                if (LocalAlbumSaf.isGoogleBuild() || checkStoragePermission()) {
                    viewModel.checkEncryption()
                } else {
                    requestStoragePermissions()
                }
            }
        }

        // 全屏切换
        requireView().findViewById<PressImageView>(R.id.viewFullScreen).setOnClickListener {
            val fs = requireActivity() as? FullscreenChangeActivity<*>
            // When the activity is not a FullscreenChangeActivity, fs is null and the click does
            // nothing.
            fs?.setFullscreen(!fs.isFullscreenOrientation)
        }
        // CloseLine
        requireView().findViewById<ImageView>(R.id.viewCloseLine).setOnClickListener {
            // Flips the guide-line group between VISIBLE and GONE and then saves the new state.
            // initData reads the saved state back on the next start.
            requireView().findViewById<Group>(R.id.viewLineGroup).visibility =
                if (requireView().findViewById<Group>(R.id.viewLineGroup).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            AppSettings.get().setLineVisible(requireView().findViewById<Group>(R.id.viewLineGroup).visibility == View.VISIBLE)
        }
    }

    /**
     * Set by the progress animation's listener: true from start to end. No other code in this
     * class changes it.
     */
    private var animating=false
    /**
     * 录制旋转
     */
    fun animateRecordProgress( mRunningTime:Int, targetTime:Float=60F) {
        // Any running rotation is cleared first, so each call restarts the ring from the angle for
        // the current time instead of stacking animations.
        requireView().findViewById<ImageView>(R.id.viewRecordProgress).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.viewRecordProgress).clearAnimation()
        // rotation is the fraction of targetTime still left. For example, mRunningTime 15 with
        // targetTime 60 gives 0.75, so the ring starts at -135 degrees, rotates to 0 around the
        // middle of its bottom edge (pivot 0.5, 1.0) and runs for 45000 ms.
        val rotation: Float = 1 - (mRunningTime / targetTime)
        // 创建旋转动画，从 rotation 对应的角度旋转到 0 度
        val newRotationAnimation = RotateAnimation(
            -180 * rotation, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f
        )

        newRotationAnimation.interpolator = LinearInterpolator() // 使用LinearInterpolator确保是线性旋转
        // Because the duration equals the remaining seconds in milliseconds, the ring reaches 0
        // degrees when the running time reaches targetTime.
        newRotationAnimation.duration = (rotation * targetTime * 1000).toLong() // 持续时间为剩余时间
        newRotationAnimation.repeatCount = 0 // 设置重复次数，0表示不重复
        newRotationAnimation.startOffset = 1
        newRotationAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                animating = true
                DvrLog.logDebug("onAnimationStart  ")
            }

            override fun onAnimationEnd(animation: Animation?) {
                animating = false
                DvrLog.logDebug("onAnimationEnd  ")
            }

            override fun onAnimationRepeat(animation: Animation?) {
                // 无需操作
            }
        })

        requireView().findViewById<ImageView>(R.id.viewRecordProgress).startAnimation(newRotationAnimation)
    }

    /**
     * Opens ContentActivity with startType 3 and forwards the delay and whether recording was in
     * progress as extras.
     */
    override fun enterToSetting(delayMs: Long, wasRecording: Boolean) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 3)
        intent.putExtra("yiZhiSettingsEntryDelayMs", delayMs)
        intent.putExtra("yiZhiSettingsWasRecording", wasRecording)
        startActivity(intent)
    }

    override fun enterToAlbum() {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 2)
        startActivity(intent)
    }

    /**
     * Always returns true so the host does not handle back itself; the view model's onBack decides
     * what happens.
     */
    override fun onBackPressedSupport(): Boolean {
        viewModel.onBack()
        return true
    }

    /** 按录制状态更新录制相关控件 */
    private fun setRecordingUi(recording: Boolean) {
        // Uses view? so the updates are skipped once the fragment view is gone. Recording shows
        // the REC status, selects the record button and marks the device-file and setting buttons
        // selected. The time text becomes INVISIBLE rather than GONE, so it keeps its space.
        view?.findViewById<RecStatusTextView>(R.id.viewRec)?.visibility = if (recording) View.VISIBLE else View.GONE
        view?.findViewById<PressImageView>(R.id.viewRecord)?.isSelected=recording
        view?.findViewById<TextView>(R.id.textRec)?.visibility = if (!recording) View.INVISIBLE else View.VISIBLE
        view?.findViewById<PressResourceImageView>(R.id.viewDeviceFile)?.isSelected=recording
        view?.findViewById<PressResourceImageView>(R.id.viewSetting)?.isSelected=recording
    }

    /** API 33+ checks READ_MEDIA_VIDEO, older versions WRITE_EXTERNAL_STORAGE. */
    private fun checkStoragePermission(): Boolean {
        // Only one permission is checked per API level. From API 33 the three media permissions
        // are requested, but only READ_MEDIA_VIDEO is tested here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_MEDIA_VIDEO
            ) == PackageManager.PERMISSION_GRANTED)
        } else {
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun requestStoragePermissions() {
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                arrayOf(
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            }
            else ->
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // The request is sent through the host activity with request code 6, so any result arrives
        // in that activity's callback rather than in this method.
        ActivityCompat.requestPermissions(requireActivity(), permissions, 6)
    }

    override fun initWorkState(workState: RecordingStatus) {
        // Only the recording flag of the status is applied; other fields of RecordingStatus are
        // not read here.
        setRecordingUi(workState.isRecording())

    }

    override fun isLoopRecording(): Boolean {
        var recording = false
        try {
            // A missing view or button makes the !! throw, and the catch then reports false.
            recording = view?.findViewById<PressImageView>(R.id.viewRecord)!!.isSelected
        } catch (e: NullPointerException) {
            // 视图不可用时视为未录制
        }
        return recording
    }

    override fun onShowConnectDialog() {

    }

    override fun onEnableBtnList(enable: Boolean) {
        // Only isClickable changes, so the buttons keep their look while they are blocked.
        clickableViews.forEach { it.isClickable=enable }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape, including undefined, uses the portrait layout.
        applyOrientationLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun applyOrientationLayout(land: Boolean) {
        // Single fullscreen button: reflect current landscape state
        requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected = land
        // The progress ring shows only in portrait while the record button is selected. The record
        // button, its time text and the ring backgrounds are hidden in landscape.
        requireView().findViewById<ImageView>(R.id.viewRecordProgress).visibility = if (!land && isLoopRecording()) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewRecord).visibility = if (!land) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textRec).visibility = if (!land) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewRecordProgress1).visibility = if (!land) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewRecordProgressBg).visibility = if (!land) View.VISIBLE else View.GONE
        // Individual layout updates for landscape/portrait
        if (land) {
            // Apply landscape-specific constraints
            val cs = ConstraintSet()
            // Cloning from a layout resource copies the constraints of that layout's views.
            // applyTo then moves the existing children of viewControlParent that have matching
            // ids, without recreating them.
            cs.clone(requireContext(), R.layout.fragment_control_land)
            cs.applyTo(requireView().findViewById(R.id.viewControlParent))
            requireView().findViewById<ImageView>(R.id.viewBack).setImageResource(R.drawable.selector_btn_back_land_bg)
        } else {
            // Apply portrait-specific constraints
            val cs = ConstraintSet()
            cs.clone(requireContext(), R.layout.fragment_control)
            cs.applyTo(requireView().findViewById(R.id.viewControlParent))
            requireView().findViewById<ImageView>(R.id.viewBack).setImageResource(R.drawable.selector_btn_back_bg)
        }

        // Update visibility for switching buttons
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).visibility =
            if (!viewModel.hasFrontRear()) View.INVISIBLE else View.VISIBLE
        // INVISIBLE instead of GONE keeps the lens-switch slot, so the other buttons do not shift
        // when a device has only one camera.
        requireView().findViewById<TextView>(R.id.viewTextLensSwitch).visibility =
            if (!viewModel.hasFrontRear()) View.INVISIBLE else View.VISIBLE
    }


    override fun onShowToast(msgRes: Int) {
        toast(msgRes)
    }

    override fun toast(msgRes: Int) {
        // getText resolves the resource at call time, so this needs an attached context;
        // requireContext throws after detach.
        Toast.makeText(requireContext(), getText(msgRes), Toast.LENGTH_SHORT).show()
    }

    override fun haveMirror(have: Boolean) {
        requireView().findViewById<ImageView>(R.id.mirrorPre).visibility = if (have) View.VISIBLE else View.GONE
    }

    override fun onCameraNumChanged(hasFrontRear: Boolean) {
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).visibility = if (!hasFrontRear) View.INVISIBLE else View.VISIBLE
        // Uses the same visible and INVISIBLE rule as initData and applyOrientationLayout, so all
        // three paths agree.
        requireView().findViewById<TextView>(R.id.viewTextLensSwitch).visibility = if (hasFrontRear) View.VISIBLE else View.INVISIBLE
    }

    override fun onDateTime(time: String) {
        view?.findViewById<TextView>(R.id.viewTime)?.text = time
    }

    override fun onBackHome() {
        ActivityStack.finishOthers(MainActivity::class.java)
    }

    override fun onNoSDCard() {
        toast(com.drameria.acase.R.string.text_no_sd_card)
    }

    override fun setFilePwd(isFirst: Boolean) {
        // One layout serves both cases. isFirst chooses the title and tip texts and whether the
        // forgot-password link is shown.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_first_set_file_pwd, null)
        val title = view.findViewById<TextView>(R.id.viewDialogTitle)
        val forgotPwd = view.findViewById<TextView>(R.id.forgetPassword)
        val textTip = view.findViewById<TextView>(R.id.textTip)
        val editPassword = view.findViewById<EditText>(R.id.editPassword)
        val cancelButton: PressTextView = view.findViewById(R.id.viewActionCancel)
        val confirmButton: PressTextView = view.findViewById(R.id.viewActionConfirm)
        if (isFirst) {
            forgotPwd.visibility = View.INVISIBLE
            title.setText(com.drameria.acase.R.string.file_lock_set_pwd)
            textTip.setText(com.drameria.acase.R.string.file_lock_first_set_ped)
        } else {
            forgotPwd.visibility = View.VISIBLE
            title.setText(com.drameria.acase.R.string.file_lock_edit_pwd)
            textTip.setText(com.drameria.acase.R.string.file_lock_second_set_pwd)
        }

        val dialog: AlertDialog =
            AlertDialog.Builder(requireContext()).setView(view).create()
        dialog.window?.apply {
            setBackgroundDrawable(
                ColorDrawable(
                    requireContext().applicationContext.resources.getColor(
                        com.drameria.acase.R.color.colorTransparent
                    )
                )
            )
        }
        // Forgot-password hides the input and the link and shows a tip text; it does not call the
        // view model.
        forgotPwd.setOnClickListener {
            editPassword.visibility = View.GONE //隐藏输入框
            forgotPwd.visibility = View.GONE
            textTip.setText(com.drameria.acase.R.string.file_lock_forget_pwd)
        }
        cancelButton.setOnClickListener { dialog.dismiss() }
        confirmButton.setOnClickListener {
            // An empty entry shows a toast and returns before dismiss, so the dialog stays open.
            if (editPassword.text.isNullOrEmpty()) {
                toast(com.drameria.acase.R.string.file_lock_pls_edit_pwd)
                return@setOnClickListener
            }
            // On the first setup the text goes to changeFilePwd; otherwise checkFilePwd verifies
            // it. Both get AppContext.currentSetting.
            if (isFirst)
            viewModel.changeFilePwd(
                editPassword.text.toString(),
                AppContext.currentSetting
            )
            else
                viewModel.checkFilePwd(
                    editPassword.text.toString(),
                    AppContext.currentSetting
                )
            dialog.dismiss()
        }
        // Saved before show so onDestroyView can dismiss it if the view is torn down while it is
        // open.
        this.dialog = dialog
        dialog.show()
    }

    @SuppressLint("SetTextI18n")
    override fun onRecTime(startTime: Int, warningTime: Int, isRecording: Boolean) {
        try {
            // startTime -1 resets the timer: the text is cleared and the ring is stopped and
            // hidden. Any other value is shown formatted by DeviceUtils.formatDurationShort.
            if (startTime == -1) {
                requireView().findViewById<TextView>(R.id.textRec).text = ""
                requireView().findViewById<ImageView>(R.id.viewRecordProgress).clearAnimation()
                requireView().findViewById<ImageView>(R.id.viewRecordProgress).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.textRec).text =
                    DeviceUtils.formatDurationShort(startTime)
            }

            // The ring restarts only while recording, or at time 0, and only inside a positive
            // warning window. For example, startTime 20 with warningTime 30 while recording gives
            // rotation 1 - 20/30 = 1/3: a start at -60 degrees and 10000 ms left. startTime 31
            // skips the animation.
            if ((isRecording || 0 == startTime) && (warningTime > 0 && startTime <= warningTime)) {
                animateRecordProgress(startTime,warningTime.toFloat())

            }
        } catch (e: Exception) {
            // Any failure while updating, such as requireView throwing after the view is
            // destroyed, is logged and not rethrown.
            DvrLog.logError("异常：onRecTime error")
            DvrLog.logThrowable(e)
        }
    }

    override fun onShutterResult(actionResult: ShutterResult) {

        // Failed results are ignored. Among successful ones, only video start and stop change the
        // UI.
        if (actionResult.success) {
            val action = actionResult.action
            println("====onShutterCallback:$action")
            when (action) {
                ShutterAction.ActionVideoStart -> {
                    setRecordingUi(true)
                }

                ShutterAction.ActionVideoStop -> {
                    setRecordingUi(false)
                }

                else -> {}
            }
        }
    }


    override fun initData(savedInstanceState: Bundle?) {
        // The fragment is registered as the ControlViewModel.Event receiver before the preview
        // player is attached to viewPlayerContainer and before initState runs.
        viewModel.initEvent(this)

        viewModel.setUpLiveViewPlayer(requireView().findViewById(R.id.viewPlayerContainer))
        viewModel.initState()
        requireView().findViewById<ImageView>(R.id.viewLensSwitch).visibility =
            if (!viewModel.hasFrontRear()) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.viewTextLensSwitch).visibility =
            if (viewModel.hasFrontRear()) View.VISIBLE else View.INVISIBLE

        // 拍照按钮按功能开关显示
        requireView().findViewById<PressResourceImageView>(R.id.viewTakePhoto).visibility =
            if (FeatureFlags.isPhotoEnabled()) View.VISIBLE else View.GONE
        // The photo button and its label share one feature flag, so both are shown or both are
        // GONE.
        requireView().findViewById<TextView>(R.id.textPhoto).visibility =
            if (FeatureFlags.isPhotoEnabled()) View.VISIBLE else View.GONE

        // 按保存的设置显示辅助线
        requireView().findViewById<Group>(R.id.viewLineGroup).visibility = if (AppSettings.get().isLineVisible) View.VISIBLE else View.GONE
    }



    override fun onVideoStreamLoading( isLoading: Boolean) {
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only while this fragment is resumed; onPause clears the flag
        // again.
        requireActivity().window.decorView.keepScreenOn = true
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.decorView.keepScreenOn = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // runCatching drops any exception thrown by dismiss.
        runCatching { dialog?.dismiss() }
    }

    override fun playErroe() {
        println("sdioyfhsuidgsdh playErroe")
        // Shows a dialog whose only action ends every activity in the task through finishAffinity.
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_play_error_tip, null)
        val viewExitApp = dialogView.findViewById<PressTextView>(R.id.viewExitApp)
        // 2. 创建AlertDialog Builder
        val builder = AlertDialog.Builder(requireContext())
            .setView(dialogView)
        // 4. 创建Dialog实例
        val dialog = builder.create()

        // 3. 设置背景为颜色资源
        val colorDrawable = ColorDrawable(
            requireContext().applicationContext.resources.getColor(
                com.drameria.acase.R.color.colorTransparent
            )
        )
        dialog.window?.setBackgroundDrawable(colorDrawable)
        // 5. 点击退出按钮事件
        viewExitApp.setOnClickListener {
            ActivityCompat.finishAffinity(requireActivity())
        }
        this.dialog = dialog
        // The dialog is stored before show, and any exception thrown by show is dropped.
        runCatching { dialog.show() }
    }


}
