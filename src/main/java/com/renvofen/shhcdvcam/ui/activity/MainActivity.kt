/*
 * Runs the app's main screen: a bottom RadioGroup switches among three fragments kept in
 * fragmentMap, and a WiFi observer reports connection changes to DeviceHolder. When
 * Flags.IS_TECENT is set, it also asks the view model for a network test. The view model answers
 * through the Event callbacks onTestNetResult and ossUpload. A failed test starts the VPN, or
 * defers the start through vpnPending until onResume if the activity is paused. On startup it
 * closes StartUpActivity after a delay, shows the privacy dialog until the user agrees, and once
 * agreed posts a device description for the log upload.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportActivity
import com.drameria.common.ex.showActivityToastDefault
import com.drameria.common.net.wifi.WifiStatusObserver
import com.renvofen.acase.core.observeLiveDataUntilDestroy
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.MainViewModel
import com.renvofen.vpn.AESEncrypt
import com.renvofen.vpn.OpenVpnResultListener
import com.renvofen.vpn.RxtVpnManager
import com.quasalor.vpnkit.LogUtils
import app.api.ApiResult
import app.core.AppSettings
import app.core.PageEvent
import app.core.PageViewModel
import app.dvr.DvrLog
import app.dvr.highlightLinks
import app.ui.ActivityStack
import app.camera.core.StubCaseRepository
import casemanager.DeviceHolder
import config.Flags
import dialogui.DialogFactory
import net.UploadToken
import player2.AboutFragment
import player2.DeviceFragment
import player2.LocalAlbumFragment
import me.yokeyword.fragmentation.SupportFragment as StackFragment
import util.NetUtils

class MainActivity : BaseSupportActivity<MainViewModel>() ,MainViewModel.Event {
    /**
     * Receives the outcome of RxtVpnManager.openVpn; it only logs the success flag and result
     * code, so vpnConnected is not updated here.
     */
    private inner class VpnResultListener : OpenVpnResultListener {
        override fun onResult(isSuccess: Boolean, resultCode: Int) {
            Log.d("123-> ", "openVpn isSuccess=$isSuccess  resultCode=$resultCode")
            LogUtils.i("123->", "openVpn isSuccess=$isSuccess")
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance; it is set true when a failed
         * network test leads to a VPN start and reset to false when the network is lost.
         */
        var vpnConnected = false
    }
    /**
     * Set when a VPN start was wanted while the activity was paused; onResume consumes and clears
     * it, and onNetworkLost clears it too.
     */
    private var vpnPending = false
    /**
     * Keys are the RadioButton ids of the bottom navigation, so a checked id from
     * onNavItemSelected maps straight to its fragment.
     */
    private val fragmentMap = HashMap<Int, StackFragment >()

    //全局的ViewModel，从BaseApp的getAppViewModelProvider中获取
    private val appViewModel by lazy {
        (application as? BaseApp ?: throw java.lang.NullPointerException(
            "你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法"
        )).getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * exits.
     */
    private var lastBackPressTime = 0L
    /**
     * True between onPause and onResume, so onTestNetResult can defer startVpn instead of starting
     * it while the screen is not in front.
     */
    private var paused = false

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // A VPN start deferred while paused runs now; the flag is cleared either way, so a
        // deferred start fires at most once.
        if (vpnPending){
            startVpn()
        }
        vpnPending = false


    }

    override fun onPause() {
        super.onPause()
        paused = true
    }
    private fun checkNetwork() {
        // Without a ready network no test runs, so no VPN decision follows.
        if (!NetUtils.isReady(this)) {
            return
        }
        viewModel.testNet()
    }

    override fun onPreInit() {
        findViewById<Button>(R.id.viewVPN).setOnClickListener(::onVpnButtonClick)
    }
    private fun onVpnButtonClick(view:View) {
        // The button's selected state doubles as the on/off switch: each tap flips it, then starts
        // or stops the VPN to match.
        view.isSelected = !view.isSelected
        if (view.isSelected) {
            startVpn()
        } else {
            stopVpn()
        }
    }

    override fun onPostInit() {
        // Hides the bottom bar while a local PageToggle event reports on, and shows it again when
        // it reports off.
        appViewModel.pageState.observeLiveDataUntilDestroy(this,::onBottomNavStateChanged)
    }

    override fun initData(savedInstanceState: Bundle?) {

        //自定义页面切换动画
        ViewCompat.setTransitionName(findViewById<ImageView>(R.id.viewAppLogo),"image")
        // Shared-element transitions pair views by transition name, so the logo is tagged "image"
        // above; onBackPressedSupport renames it before finishing.
        window.enterTransition = Fade()
        window.exitTransition = Fade()
        val set = TransitionSet()
        set.addTransition(ChangeBounds())
        set.addTransition(ChangeTransform())
        set.addTarget(findViewById<ImageView>(R.id.viewAppLogo))
        window.sharedElementEnterTransition = set
        window.sharedElementExitTransition = set
        //注册wifi监听
        WifiStatusObserver.getInstance().initialize(this)
        // Registers this activity as the view model's Event receiver for onTestNetResult and
        // ossUpload.
        viewModel.initEvent(this)

        fragmentMap[R.id.deviceFragment ] = DeviceFragment.newInstance()
        fragmentMap[R.id.localAlbumFragment] = LocalAlbumFragment.newInstance()
        fragmentMap[R.id.aboutFragment] = AboutFragment.newInstance()

        // Index 0 makes the device fragment the one shown first; the map lookups are non-null
        // because the three entries were just added.
        initFragments(R.id.mainContent, 0,
            this.fragmentMap[R.id.deviceFragment ],
            this.fragmentMap[R.id.localAlbumFragment],
            this.fragmentMap[R.id.aboutFragment]
        )

        findViewById<RadioGroup>(R.id.bottomNavView).setOnCheckedChangeListener(::onNavItemSelected)
        //wifi连接状态变化监听
        WifiStatusObserver.getInstance()
            .addLifecycleListener(this, object : WifiStatusObserver.VisibilityListener {
                // Every available event marks the connection up in DeviceHolder. Only with
                // Flags.IS_TECENT and a case repository other than StubCaseRepository does it run
                // the network test that can lead to a VPN start.
                override fun onNetworkAvailable(visible: Boolean) {
                    DeviceHolder.onConnectionChanged(this@MainActivity, true)
                    if (Flags.IS_TECENT) {
                        if (DeviceHolder.caseInstance !is StubCaseRepository) {
                            checkNetwork()
                        }
                    }
                }

                // Losing the network resets all VPN bookkeeping, so a deferred start will not run
                // on the next onResume.
                override fun onNetworkLost(v: Boolean) {
                    DeviceHolder.onConnectionChanged(this@MainActivity, false)
                    if (Flags.IS_TECENT) stopVpn()
                    vpnPending = false
                    vpnConnected = false
                }
            })
        //处理StartUpActivity未关闭的消息
        //这里延时1.5秒关闭它
        viewModel.postDelay(1500,StartUpLauncher)
        // Users who have not agreed see the privacy dialog 300 ms after start, and only when
        // Flags.IS_TECENT is set; other builds show nothing and skip the upload below.
        if (!AppSettings.getInstance().isAgreed()) {
            //只有腾讯版本显示隐私政策弹框
            if (Flags.IS_TECENT) {
                viewModel.postDelay(300) { showPrivacyPolicyDialog() }
            }
        }
        // The dialog is asynchronous, so accepting it does not reach this check in the same call;
        // the upload waits for a later initData.
        if (AppSettings.getInstance().isAgreed()) {
            //get telephone model
            val model = Build.MODEL
            //get Android system version
            val release = Build.VERSION.RELEASE
            //get app name
            val appName =
                applicationInfo?.loadLabel(packageManager).toString()

            //get app version code version
            val packageInfo = packageManager.getPackageInfo( packageName ,0)
            val versionCode= packageInfo.versionCode
            val versionName=packageInfo.versionName
            // Joins the parts with commas; for example, model "X1", release "13", device id "D",
            // app "Cam" and version "2.0" give "X1,13,D,Cam2.0,". The app name and version have no
            // separator, and the string ends with a comma.
            val mid = model + "," + release + "," +
                AppSettings.getInstance().getDeviceId() + "," + appName + versionName+ ","
            viewModel.ossPost(mid)
        }
    }
    /**
     * A stateless singleton passed to postDelay as a plain function.
     */
    object StartUpLauncher:()->Unit{
        override fun invoke() {
            ActivityStack.finishActivity(StartUpActivity::class.java)
        }
    }

    private fun onBottomNavStateChanged(event: PageEvent) {
        // Remote toggles are ignored; only local ones change the bar.
        if(event is PageEvent.PageToggle&& !event.isRemote){
            val bottomNavView = findViewById<RadioGroup>(R.id.bottomNavView)
            bottomNavView.visibility =  if (!event.on) View.VISIBLE else View.GONE
        }
    }
    private fun onNavItemSelected(group: RadioGroup, checkedId: Int) {
        // Opening the album needs storage access. Without it the permission flow starts and the
        // selection snaps back to the device tab. That check() call fires this listener again with
        // the device id, which shows the device fragment.
        if (checkedId == R.id.localAlbumFragment) {
            if (hasStoragePermission()) {
                // An id missing from the map falls back to a new DeviceFragment rather than the
                // cached one.
                showFragment(fragmentMap[checkedId]?:DeviceFragment.newInstance())
            } else {
                requestStoragePermission()
                findViewById<RadioGroup>(R.id.bottomNavView).check(R.id.deviceFragment)
            }
        } else {
            showFragment(fragmentMap[checkedId]?:DeviceFragment.newInstance())
        }
    }
    private fun showPrivacyPolicyDialog() {
        // Turns the two link texts inside the policy message into clickable spans, each opening
        // ContentActivity.
        val messageUse = highlightLinks(
            getString(R.string.text_message_user_privacy_policy),
            getString(R.string.text_user_agreements),
            { v -> onUserAgreementClick(v) },
            getString(R.string.text_user_permission),
            { v -> onPrivacyAgreementClick(v) })
        DialogFactory.createSpannableTwoButtonDialog(
            this,messageUse,
            getString(R.string.text_accept),AcceptAgreementAction,
            DeclineAgreementAction
        ).show()
    }
    /**
     * Accepting only records agreement; declining records refusal and finishes every activity in
     * ActivityStack.
     */
    object AcceptAgreementAction:()->Unit{
        override fun invoke() {
            AppSettings.getInstance().setAgreed(true)
        }
    }
    object DeclineAgreementAction:()->Unit{
        override fun invoke() {
            AppSettings.getInstance().setAgreed(false)
            ActivityStack.finishAll()
        }
    }
    private fun onUserAgreementClick(v: View) {
        val intent = Intent(this, ContentActivity::class.java)
        // Both links use startType 8 and differ only in the title extra.
        intent.putExtra("startType", 8)
        intent.putExtra("title", getString(R.string.text_user_agreement))
        startActivity(intent)
    }
    private fun onPrivacyAgreementClick(v: View) {
        val intent = Intent(this, ContentActivity::class.java)
        intent.putExtra("startType", 8)
        intent.putExtra("title", getString(R.string.text_privacy_agreement))
        startActivity(intent)
    }
    private fun startVpn() {
        System.out.println("===================start vpn")
        // The same timestamp is passed both raw and AES-encrypted, so openVpn receives the time,
        // its ciphertext and the ciphertext length.
        val currentTimeMillis = System.currentTimeMillis()
        //把当前时间戳转成string类型后加密
        val encodeMsg = AESEncrypt.encrypt(currentTimeMillis.toString(), "AES_KEY_PLACEHOLDER")

            RxtVpnManager.getInstance()
                .openVpn(this, currentTimeMillis, encodeMsg, encodeMsg.length, VpnResultListener())

    }

    private fun stopVpn() {
        RxtVpnManager.getInstance().stopVpn(this)
    }
    private fun hasStoragePermission(): Boolean {
        // From Android 13 (TIRAMISU) media access is split by type, so video read access is
        // checked; earlier versions check WRITE_EXTERNAL_STORAGE.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    private fun requestStoragePermission() {
        // An explanation dialog comes first; its confirm action requests only the permissions
        // still denied, with request code 6. For example, if video is granted but images and audio
        // are not, only those two are requested, and nothing is requested when all are granted.
        DialogFactory.createMessageResDialog(this, R.string.text_storage_permission_trip) {
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            } else {
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            val deniedPermissions = permissions.filter { permission ->
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    this, permission
                )
            }
            if (deniedPermissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, deniedPermissions.toTypedArray(), 6)
            }
        }.show()
    }

    override fun onBackPressedSupport() {
        val currentTime = System.currentTimeMillis()
        // With a toast at 10000 ms, a press at 11500 ms (1500 apart) exits, while one at 12500 ms
        // shows the toast again and resets the timer.
        if (currentTime - lastBackPressTime > 2000) {
            showActivityToastDefault(this, R.string.text_again_exit)
            lastBackPressTime = currentTime
        } else {
            // Renaming the logo's transition name drops its shared-element pairing before the
            // activity finishes and the process ends.
            ViewCompat.setTransitionName(findViewById<ImageView>(R.id.viewAppLogo),"image1");
            finish();
            System.exit(0)
        }
    }
    override fun onTestNetResult(isSuccess: Boolean) {
        // Only a failed test acts, and only if NetUtils.canWrite(this, true) passes; vpnConnected
        // becomes true even when the start is only deferred.
        if (!isSuccess) {
            if (NetUtils.canWrite(this, true)) {
                if (paused) {
                    vpnPending = true
                } else {
                    startVpn()
                }

                vpnConnected = true
            }
        }
    }

    /**
     * Builds an OSS client from the STS credentials in the result, then uploads the log file to
     * the given bucket and key without blocking. The server callback receives mid with all spaces
     * removed under x:mid. Any exception here ends the method with no upload and no message.
     */
    override fun ossUpload(result: ApiResult<UploadToken>, mid: String) {
        try {
            val data = result.dataValue
            val credentialProvider = OSSStsTokenCredentialProvider(data.accessKeyId, data.accessKeySecret, data.securityToken)
            val oss: OSS = OSSClient(this, data.endpoint, credentialProvider)
            val filePath = DvrLog.getOssLogFile().absolutePath
            println("jfnjfnfnjnfjknhfj  文件"+DvrLog.getOssLogFile().exists()+"  "+filePath)
            val put = PutObjectRequest(data.bucket, data.objectKey, filePath)
            val md = ObjectMetadata()
            md.contentType = "application/octet-stream"
            put.metadata = md
            put.callbackParam = hashMapOf("callbackUrl" to data.callbackUrl, "callbackBody" to data.callbackBody)
            put.callbackVars = hashMapOf("x:mid" to mid.replace(" ", ""))
            oss.asyncPutObject(put, OssUploadCallback())
        } catch (_: Exception) {

        }
    }
    /**
     * On success the local log file is deleted; on failure the stack traces are printed and the
     * file is kept.
     */
    class OssUploadCallback internal constructor() : OSSCompletedCallback<PutObjectRequest?, PutObjectResult?> {
        override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
            DvrLog.deleteOssLogFile()
            println("jusdhfuisfuiskhfsuhfisukh  成功  文件"+DvrLog.getOssLogFile().exists()+"  "+request!!.callbackParam["callbackBody"]+"  "+result)
        }
        override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            println("jusdhfuisfuiskhfsuhfisukh  失败")
            clientException?.printStackTrace()
            serviceException?.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("onActivityResult:","resultCode = $resultCode")

        // For request code 21 the write check is repeated with its second argument false, and a
        // pass starts the VPN.
        if (requestCode == 21) {
            val canWrite = NetUtils.canWrite(this, false)
            Log.e("canWrite:","$canWrite")
            if (canWrite) {
                startVpn()
            }
        }

        //从分享页面返回
        if (requestCode == 271) {
            // Code 271 marks a return from sharing; the observer rebinds to the network it last
            // used.
            DvrLog.logDebug("onActivityResult  SHARE_CODE");
            WifiStatusObserver.getInstance().rebindLastNetwork()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping in onDestroy limits the VPN to the lifetime of this activity.
        stopVpn()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One denied entry is enough to send the user to system settings. The request code is not
        // checked, so this applies to every permission request from this activity.
        for (r in grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                //有权限被拒绝时打开应用设置页
                openAppSettings()
                return
            }
        }
    }
    private fun openAppSettings() {
        val intent = Intent()
        // NEW_TASK with the package: URI opens this app's details page in system Settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }
}
