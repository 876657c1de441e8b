/*
 * Drives an account-and-settings screen. It shows login state from AppSettings and FourGService in
 * the views, writes every switch change straight back to AppSettings, and sends taps to other
 * activities, mostly ContentActivity told apart by a startType extra. The login button text is
 * written from three places: the shared PageViewModel's pageState observer, onResume and
 * updateUserView. Log sharing copies DvrLog's file into a cache file on an IO coroutine,
 * Base64-encoding each line, then opens a share chooser on the main thread. Every view lookup goes
 * through requireView(), so these methods must run only while the fragment's view exists.
 */
package player2

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import app.core.AppSettings
import app.core.PageEvent
import app.core.PageViewModel
import app.dvr.DvrLog
import app.fourg.FourGService
import app.glide.ImageLoader
import com.google.android.material.switchmaterial.SwitchMaterial
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentToast
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.PressSelectTextView
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.fourg.FourGActivity
import com.renvofen.shhcdvcam.fourg.FourGAuthActivity
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import com.renvofen.shhcdvcam.ui.activity.LoginActivity
import com.renvofen.shhcdvcam.ui.activity.UserNameAndPwsChangeActivity
import dialogui.DialogFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.AppService
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets

class AboutFragment : BaseSupportFragment<BaseViewModel>() {
    /**
     * Time in milliseconds of the last accepted tap in onUploadEdogClick. It starts at 0, so the
     * first tap always passes the one-second check.
     */
    private var lastClickTime: Long = 0
    /**
     * Resolved on first use from the application-wide ViewModel provider, so every caller that
     * gets PageViewModel this way shares one instance. It throws when the Application is not a
     * BaseApp.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = requireActivity().application as? BaseApp
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }

    /**
     * 创建实例
     * */
    companion object {
        /**
         * Returns a fragment whose arguments Bundle is empty; no values are passed in.
         */
        fun newInstance(): AboutFragment {
            val args = Bundle()
            val fragmentHome = AboutFragment()
            fragmentHome.arguments = args
            return fragmentHome
        }
    }

    /**
     * 获取布局文件
     * */
    override fun getLayoutId(): Int {
        return R.layout.fragment_about
    }

    /**
     * 初始化View
     * */
    override fun initView() {
        // The fragment itself is the lifecycle owner, so delivery stops when the fragment is
        // destroyed. Any other PageEvent type falls through the when without effect.
        appViewModel.pageState.observe(this) {
            when (it) {
                is PageEvent.PageDefault -> {
                    // Sets the stored nickname, then updateUserView may overwrite the same text
                    // again or replace it with the register/login string when the profile is
                    // empty.
                    requireView().findViewById<TextView>(R.id.viewLoginButton).text = AppSettings.getInstance().getWxUser().nickname
                    updateUserView()
                }

                is PageEvent.PageName -> {
                    // Only the button text changes here; the avatar is left as it was.
                    requireView().findViewById<TextView>(R.id.viewLoginButton).text = it.name
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment becomes visible again. The help center entry is hidden when
        // no device model is stored, because onHelpCenterClick picks its content from that model.
        if (!hidden) {
            requireView().findViewById<TextView>(R.id.viewLogSize).text = DvrLog.getLogSize()
            val help = AppSettings.getInstance().getDeviceModel()
            val helpCenterView = requireView().findViewById<PressSelectTextView>(R.id.viewHelpCenter)
            helpCenterView.visibility = if (help.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * 在视图恢复时重新绑定数据
     * */
    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, so a login or logout done in the FourG activities shows up
        // on return.
        refreshFourGAccountRow()
        // Setting isChecked on a switch that already has a listener fires that listener. The value
        // comes from AppSettings, so onGuidesSwitchChanged would only store the same value again.
        requireView().findViewById<SwitchCompat>(R.id.viewGuidesSwitch).isChecked = AppSettings.getInstance().isGuidesEnabled()
        val userNickname = AppSettings.getInstance().getWxUser().nickname
        System.out.println("jknhjkfnhdsjkfn  $userNickname")
        // Order of precedence: a non-empty nickname, then the stored user name, then the
        // register/login string. For example, an empty nickname and a user name of "abc" give the
        // button text "abc".
        if (userNickname.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.viewLoginButton).text = userNickname
            updateUserView()
        } else {

            val token = AppSettings.getInstance().getUserName(requireContext())
            if (!token.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.viewLoginButton).text = token
            } else {
                requireView().findViewById<TextView>(R.id.viewLoginButton).setText(com.drameria.acase.R.string.text_register_login)
            }

        }

    }

    /**
     * 初始化开关状态与版本信息
     **/
    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        // Switch states are read from AppSettings. If a checked-change listener is already
        // attached when these are set, it fires and stores the same value back.
        requireView().findViewById<SwitchMaterial>(R.id.viewSwitch).isChecked =
            AppSettings.getInstance().isMainSwitchEnabled()

        // The version text is a fixed literal, not read from the package info.
        requireView().findViewById<TextView>(R.id.viewVersionName).text =
            "V1.128.20261125"
        requireView().findViewById<SwitchMaterial>(R.id.viewLogSwitch).isChecked = AppSettings.getInstance().isLogEnabled()
        // Same log-size text that onHiddenChanged refreshes when the fragment is shown again.
        requireView().findViewById<TextView>(R.id.viewLogSize).text = DvrLog.getLogSize()
    }

    /**
     * 设置点击与开关监听
     **/
    override fun initListener() {
        // Each handler is passed as a function reference. Click handlers take (View); switch
        // handlers take (CompoundButton, Boolean) to match OnCheckedChangeListener.
        requireView().findViewById<ConstraintLayout>(R.id.viewFourGAccountRow).setOnClickListener(::onAccountRowClick)
        requireView().findViewById<TextView>(R.id.viewLoginButton).setOnClickListener(::onLoginButtonClick)
        requireView().findViewById<SwitchMaterial>(R.id.viewSwitch).setOnCheckedChangeListener(::onMainSwitchChanged)
        requireView().findViewById<SwitchMaterial>(R.id.viewGuidesSwitch).setOnCheckedChangeListener(::onGuidesSwitchChanged)
        requireView().findViewById<PressSelectTextView>(R.id.viewVersion).setOnClickListener(::onVersionClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewFeedBack).setOnClickListener(::onFeedbackClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewUserAgreement).setOnClickListener(::onUserAgreementClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewUserPrivacy).setOnClickListener(::onPrivacyClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewHelpCenter).setOnClickListener(::onHelpCenterClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewQuestion).setOnClickListener(::onQuestionClick)
        requireView().findViewById<SwitchMaterial>(R.id.viewLogSwitch).setOnCheckedChangeListener(::onLogSwitchChanged)
        requireView().findViewById<PressSelectTextView>(R.id.viewUploadLog).setOnClickListener(::onUploadLogClick)
        requireView().findViewById<PressSelectTextView>(R.id.viewUploadEdog).setOnClickListener(::onUploadEdogClick)
    }

    /**
     * No account object and a blank saved phone are treated as not signed in, so the auth page
     * opens in "login" mode. Otherwise the FourG account page opens.
     */
    private fun onAccountRowClick(view: View) {
        val service = FourGService.getInstance(requireContext())
        if (service.getAccount() == null && service.getSavedPhone().isBlank()) {
            openFourGPage("login")
        } else {
            openFourGPage()
        }
    }

    /**
     * With no nickname and no head image URL, a stored user name leads to the name/password change
     * screen, and no user name leads to login. Any profile data instead asks to log out.
     * Confirming clears login info, user info and session, then updateUserView redraws the default
     * avatar and register text. The second lambda makes the cancel button do nothing more.
     */
    private fun onLoginButtonClick(view: View) {
        val token = AppSettings.getInstance().getUserName(requireContext())
        val userInfo = AppSettings.getInstance().getWxUser()
        if (userInfo.nickname.isEmpty() && userInfo.headimgurl.isEmpty()) {
            if (!token.isNullOrEmpty()) {
                startActivity(Intent(requireContext(), UserNameAndPwsChangeActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        } else {
            DialogFactory.createMessageResTwoButtonDialog(
                requireContext(),
                com.drameria.acase.R.string.text_login_out,
                {
                    AppSettings.getInstance().clearLoginInfo()
                    AppSettings.getInstance().clearUserInfo()
                    AppSettings.getInstance().clearSession()
                    updateUserView()
                },
                {}
            ).show()
        }
    }

    /**
     * Stores the value at once; nothing else is notified here.
     */
    private fun onMainSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        AppSettings.getInstance().setMainSwitchEnabled(isChecked)
    }

    /**
     * Stores the value at once, like the main switch.
     */
    private fun onGuidesSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        AppSettings.getInstance().setGuidesEnabled(isChecked)
    }

    private fun onVersionClick(view: View) {
        // Runs in the view model's scope, so the request's lifetime follows that view model rather
        // than this fragment's view.
        getViewModel().viewModelScope.launch {
            val response = AppService.getInstance().checkFwVersion(requireContext().packageName)
        }
    }

    /**
     * ContentActivity chooses its content from startType. This entry passes 11 and no title.
     */
    private fun onFeedbackClick(view: View) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 11)
        startActivity(intent)
    }

    /**
     * The agreement and privacy entries both use startType 8 and differ only in the title string.
     */
    private fun onUserAgreementClick(view: View) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 8)
        intent.putExtra("title", getString(com.drameria.acase.R.string.text_user_agreement))
        startActivity(intent)
    }

    private fun onPrivacyClick(view: View) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 8)
        intent.putExtra("title", getString(com.drameria.acase.R.string.text_privacy_agreement))
        startActivity(intent)
    }

    /**
     * Logs the model string, then chooses between a titled content page and a bundled PDF based on
     * the stored device model.
     */
    private fun onHelpCenterClick(view: View) {
        val help = AppSettings.getInstance().getDeviceModel()
        val llj = "ufigfyuigayufgyufg " + help
        System.out.println(llj)
        // Declared nullable, but every branch of the when below assigns it, so a non-null name is
        // always sent.
        var pdfName:String?=null
        // Uses contains, not startsWith, so BC19 or S805 anywhere in the model takes the startType
        // 8 page before the prefix table is tried.
        if (help.contains("BC19") || help.contains("S805")){
            val intent = Intent(requireContext(), ContentActivity::class.java)
            intent.putExtra("startType", 8)
            intent.putExtra("title", getString(com.drameria.acase.R.string.text_help_center))
            startActivity(intent)
        }else{
            // Case-insensitive prefixes are tried top to bottom and the first match wins. For
            // example, "s503x" gives A2_4S.pdf, "YH6701" gives A15.pdf, and an empty or unknown
            // model falls through to A2.pdf.
            when {
                help.startsWith("S501", true) -> {
                    pdfName="A2_4S.pdf"
                }
                help.startsWith("S502", true) -> {
                    pdfName="A2_4S.pdf"
                }
                help.startsWith("S503", true) -> {
                    pdfName="A2_4S.pdf"
                }
                help.startsWith("S504", true) -> {
                    pdfName="A2_4S.pdf"
                }
                help.startsWith("S505", true) -> {
                    pdfName="A2_4S.pdf"
                }

                help.startsWith("S536", true) -> {
                    pdfName="E8.pdf"
                }

                help.startsWith("YH672", true) -> {
                    pdfName="A2.pdf"
                }

                help.startsWith("YH7202", true) -> {
                    pdfName="A2.pdf"
                }

                help.startsWith("YHS100", true) -> {
                    pdfName="A2.pdf"
                }

                help.startsWith("YHS200", true) -> {
                    pdfName="A2.pdf"
                }

                help.startsWith("YH7205", true) -> {
                    pdfName="A2.pdf"
                }

                help.startsWith("YH670", true) -> {
                    pdfName="A15.pdf"
                }
                else -> {
                    pdfName="A2.pdf"
                }
            }
            val intent = Intent(requireContext(), ContentActivity::class.java)
            // startType 9 opens the PDF named in pdfName, with the help center title.
            intent.putExtra("startType", 9)
            intent.putExtra("pdfName", pdfName)
            intent.putExtra("title", getString(com.drameria.acase.R.string.text_help_center))
            startActivity(intent)
        }

    }

    /**
     * Same startType 8 page as the agreements; only the title differs.
     */
    private fun onQuestionClick(view: View) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("startType", 8)
        intent.putExtra("title", getString(com.drameria.acase.R.string.text_common_question))
        startActivity(intent)
    }

    /**
     * Updates both the stored setting and DvrLog's runtime flag. Turning logging off also calls
     * DvrLog.clearLog and shows "0kb" directly instead of reading the size again.
     */
    private fun onLogSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        AppSettings.getInstance().setLogEnabled(isChecked)
        DvrLog.fileLogEnabled = isChecked
        if (!isChecked) {
            DvrLog.clearLog()
            requireView().findViewById<TextView>(R.id.viewLogSize).setText("0kb")
        }
    }

    /**
     * Does nothing when the log file is missing or empty; File.length() of a missing file is 0, so
     * the loading check before exists() does not fire either. The threshold is 10 * 1024 * 1024 =
     * 10,485,760 bytes. Loading is hidden later by repeating the same length check on the main
     * thread.
     */
    private fun onUploadLogClick(view: View) {
        val logFile = DvrLog.getLogFile()

        // 对于大文件显示加载状态
        if (logFile.length() > 10 * 1024 * 1024) { // 10MB阈值
            showLoading("")
        }
        if (logFile.exists()) {
            if (logFile.length()>0) {
                try {
                    // This try covers only the launch call itself. Exceptions thrown inside the
                    // coroutine body are not caught here.
                    getViewModel().viewModelScope.launch(Dispatchers.IO) {
                        // 创建用于分享的临时文件，已存在则清空
                        val shareFile = File(
                            AppContext.getInstance().cacheDir.absolutePath,
                            "AUTO_DVR_log_share.txt"
                        )
                        // A fixed file name in cacheDir means each share replaces the content of
                        // the previous one.
                        if (shareFile.exists()) {
                            try {
                                val fileWriter = FileWriter(shareFile)
                                fileWriter.write("")
                                fileWriter.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else {
                            shareFile.createNewFile()
                        }
                        // 逐行 Base64 编码写入临时文件
                        logFile.bufferedReader().use { reader ->
                            shareFile.bufferedWriter().use { writer ->
                                var line: String?
                                while (reader.readLine().also { line = it } != null) {
                                    // The loop condition makes line non-null here. Base64.DEFAULT
                                    // wraps output at 76 characters and ends it with a line break,
                                    // so with newLine() each source line is followed by an extra
                                    // empty line. For example, "abc" becomes "YWJj", a line break,
                                    // then another.
                                    val encoded = Base64.encodeToString(line?.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
                                    writer.write(encoded)
                                    writer.newLine()
                                }
                            }
                        }
                        // Starting the chooser and touching the loading UI happen on the main
                        // thread, after the copy has finished on IO.
                        withContext(Dispatchers.Main) {
                            // 隐藏加载状态
                            if (logFile.length() > 10 * 1024 * 1024) {
                                hideLoading()
                            }

                            // 显示分享对话框
                            val intent = Intent(Intent.ACTION_SEND)
                            // From Android N, a file URI passed to another app is rejected. A
                            // content URI therefore comes from FileProvider, whose authority is
                            // the package name plus ".logfile.fileprovider" and must match a
                            // provider the app declares. Older releases use the raw file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(
                                    Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(
                                        view.context,
                                        "${view.context.applicationInfo.packageName}.logfile.fileprovider",
                                        shareFile
                                    )
                                )
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile))
                            }

                            intent.type = "text/plain"
                            // Assigning flags replaces every flag set before, including the read
                            // grant added above. The next line adds that grant back.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Wraps the send intent in a system chooser titled "Share File".
                            view.context.startActivity(Intent.createChooser(intent, "Share File"))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun onUploadEdogClick(view: View) {
        val currentTime = System.currentTimeMillis()
        // Taps less than 1000 ms after the last accepted one are dropped, and they do not move
        // lastClickTime. For example, after a tap accepted at t=5000, a tap at 5800 returns, and
        // one at 6000 passes because 1000 is not below 1000.
        if (currentTime - lastClickTime < 1000) { // 1000 毫秒 = 1 秒
            return // 如果点击间隔小于1秒，不执行操作
        }
        lastClickTime = currentTime

        // Without a usable network, a warning toast is shown instead of opening the startType 12
        // page.
        if (isNetworkAvailable()) {
            val intent = Intent(requireContext(), ContentActivity::class.java)
            intent.putExtra("startType", 12)
            startActivity(intent)
        } else {
            val warning = getString(com.drameria.acase.R.string.text_no_network_connection_warning)
            showFragmentToast(warning)
        }
    }

    /**
     * Always makes the row visible. The label is the account's displayName, or the saved phone
     * when there is no account. A blank result shows the login/register title and subtitle;
     * otherwise it shows the name and the manage-account subtitle.
     */
    private fun refreshFourGAccountRow() {
        val rootView = requireView()
        rootView.findViewById<ConstraintLayout>(R.id.viewFourGAccountRow).visibility = View.VISIBLE
        val service = FourGService.getInstance(requireContext())
        val nickname = service.getAccount()?.displayName ?: service.getSavedPhone()
        rootView.findViewById<TextView>(R.id.viewFourGAccountTitle).text =
            if (nickname.isBlank()) "登录 / 注册" else nickname
        rootView.findViewById<TextView>(R.id.viewFourGAccountSubtitle).text =
            if (nickname.isBlank()) "登录后管理远程设备" else "管理4G账号"
    }

    /**
     * null opens FourGActivity on its account page. Any non-null mode opens FourGAuthActivity with
     * that mode, and onAccountRowClick passes "login".
     */
    private fun openFourGPage(authMode: String? = null) {
        val intent = if (authMode == null) {
            Intent(requireContext(), FourGActivity::class.java).putExtra("account_page", true)
        } else {
            Intent(requireContext(), FourGAuthActivity::class.java).putExtra("four_g_auth_mode", authMode)
        }
        startActivity(intent)
    }

    /**
     * Returns false when the connectivity service is missing. From API 23 it needs both INTERNET
     * and VALIDATED, so a connected network that has not passed the system's connectivity check
     * counts as unavailable. Older releases only check isConnected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            // For older APIs, use the deprecated method
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
    }

    /**
     * 视图销毁时调用
     **/
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * With neither nickname nor head image URL, shows the default avatar and the register/login
     * text. Otherwise it prefers a non-empty "<unionid>.png" in externalCacheDir and falls back to
     * the remote head image URL. Placeholder and error both show the default avatar, so a failed
     * load still shows a picture.
     */
    private fun updateUserView() {

        val userInfo = AppSettings.getInstance().getWxUser()
        if (userInfo.nickname.isEmpty() && userInfo.headimgurl.isEmpty()) {
            ImageLoader.with(this).load(R.mipmap.head_portrait)
                .circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.viewHeard))
            requireView().findViewById<TextView>(R.id.viewLoginButton).setText(com.drameria.acase.R.string.text_register_login)
        } else {
            val imagePath =
                File(requireContext().externalCacheDir, "${userInfo.unionid}.png")
            // For example, with unionid "u1" and a non-empty u1.png cached, the local path is
            // loaded. A zero-byte file counts as missing, so the URL is used.
            val path: String = if (imagePath.exists() && imagePath.length() > 0) {
                imagePath.absolutePath
            } else {
                userInfo.headimgurl
            }
            ImageLoader.with(this).load(path)
                .placeholder(R.mipmap.head_portrait)
                .error(R.mipmap.head_portrait)
                .circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.viewHeard))
            requireView().findViewById<TextView>(R.id.viewLoginButton).text =
                AppSettings.getInstance().getWxUser().nickname
        }
    }

}
