/*
 * Runs a login screen with a sign-in tab and a register tab. It shows or hides fields per mode,
 * checks the input and passes requests to LoginViewModel, which answers through the Event
 * callbacks implemented here. initData wires every listener, so it must run before any user input
 * is handled. Email and password are kept per tab in two-slot arrays. While the remember box is
 * shown and checked, each change is also written to AppSettings. Sign-in and WeChat results go out
 * through the app-wide PageViewModel's pageState, and then the hosting activity is finished.
 */
package player2

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams

import app.core.AppSettings
import app.core.PageEvent
import app.core.PageViewModel
import app.wifi.isNetworkConnected

import casemanager.DeviceHolder

import com.google.android.material.tabs.TabLayout
import com.drameria.common.base.BaseApp
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.ex.throttleClick
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.ui.activity.ChangeSignInPwsActivity
import com.renvofen.shhcdvcam.ui.activity.LoginActivity
import com.renvofen.shhcdvcam.viewmodel.LoginViewModel

import dialogui.createLoadingDialog

import kotlinx.android.synthetic.main.fragment_login.*

import net.UserInfo

import dialogui.LoadingDialog
import app.ui.dp

class LoginFragment : BaseSupportFragment<LoginViewModel>(), LoginViewModel.Event {
    /**
     * Created lazily on the first onShowLoading call and reused for every later show or hide.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Per-tab slots indexed by tab position. Slot 0 holds sign-in and slot 1 holds register. Only
     * tabs 0 and 1 fit in these arrays.
     */
    private val emails = arrayOf("", "")
    private val passwords = arrayOf("", "")

    //发送验证码按钮的原始文字
    private var sendCodeText = ""

    /**
     * Pairs a field with an icon that doubles as a clear button. The icon's tag is the flag: a
     * non-null tag means the clear image is showing and a click empties the field, while a null
     * tag means the default icon is showing and clicks do nothing.
     */
    private fun EditText.bindClearableInput(imageView: ImageView, defaultIconRes: Int) {
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (length() > 0) {
                    imageView.setImageResource(R.drawable.ic_input_clear)
                    imageView.tag = ""
                }
            } else {
                imageView.setImageResource(defaultIconRes)
                imageView.tag = null
            }
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Acts only while focused, so programmatic setText on an unfocused field never shows
            // the clear icon. The tag checks mean the image changes only when the field moves
            // between empty and non-empty, not on every keystroke.
            override fun afterTextChanged(s: Editable?) {
                if (hasFocus()) {
                    if (s.isNullOrEmpty()) {
                        if (imageView.tag != null) {
                            imageView.setImageResource(defaultIconRes)
                            imageView.tag = null
                        }
                    } else {
                        if (imageView.tag == null) {
                            imageView.setImageResource(R.drawable.ic_input_clear)
                            imageView.tag = ""
                        }
                    }
                }
            }
        })
        imageView.setOnClickListener {
            if (imageView.tag != null) {
                setText("")
            }
        }
    }

    /**
     * Shared by all four input fields. Every edit, including programmatic setText calls, re-runs
     * saveRememberedCredentials.
     */
    private val inputWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            saveRememberedCredentials()
        }

        override fun afterTextChanged(s: Editable?) {}
    }


    /**
     * Position 0 is sign-in, 1 is register, and any other value is the forgot-password layout.
     * Credentials are saved first, while the remember box may still be visible, because sign-in
     * mode is the only mode that keeps it shown. The password icon is also reset to the masked
     * state.
     */
    private fun setMode(index: Int) {
        saveRememberedCredentials()

        viewIconPassword.isSelected = false
        viewEditTextPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        val title: Int
        val height: Int

        when (index) {
            0 -> { //登录
                title = com.drameria.acase.R.string.text_sign_in
                // Top margin in dp for the email field, applied below. Sign-in gives 60.dp,
                // register 10.dp and forgot-password 20.dp.
                height = 60
                viewTabLayout.visibility = View.VISIBLE
                viewEditTextName.visibility = View.GONE
                viewEditTextEmail.visibility = View.VISIBLE
                viewEditTextPassword.visibility = View.VISIBLE
                viewRememberPSW.visibility = View.VISIBLE
                viewTextForgot.visibility = View.VISIBLE
                viewPrivacy.visibility = View.GONE
                viewPrivacyTrips.visibility = View.GONE
                viewEditTextCode.visibility = View.GONE
            }

            1 -> { //注册
                title = com.drameria.acase.R.string.text_register
                height = 10

                viewTabLayout.visibility = View.VISIBLE
                viewEditTextName.visibility = View.VISIBLE
                viewEditTextEmail.visibility = View.VISIBLE
                viewEditTextPassword.visibility = View.VISIBLE
                viewRememberPSW.visibility = View.GONE
                viewTextForgot.visibility = View.GONE
                viewEditTextCode.visibility = View.VISIBLE
            }

            else -> { //忘记密码
                title = com.drameria.acase.R.string.text_change_signin_pws
                height = 20

                viewTabLayout.visibility = View.INVISIBLE
                viewEditTextEmail.visibility = View.VISIBLE
                viewEditTextPassword.visibility = View.VISIBLE
                viewRememberPSW.visibility = View.GONE
                viewTextForgot.visibility = View.GONE
                viewPrivacy.visibility = View.GONE
                viewPrivacyTrips.visibility = View.GONE
                viewEditTextCode.visibility = View.VISIBLE

            }
        }
        viewEditTextEmail.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = height.dp
        }
        // Each icon follows the visibility of its field, so a field hidden in one mode also hides
        // its icon.
        viewIconName.isVisible = viewEditTextName.isVisible
        viewIconEmail.isVisible = viewEditTextEmail.isVisible
        viewIconPassword.isVisible = viewEditTextPassword.isVisible
        viewButtonAction.setText(title)
    }

    /**
     * Writes only when the remember box is both visible and checked, so typing on the register tab
     * never changes the stored email or password.
     */
    private fun saveRememberedCredentials() {
        if (viewRememberPSW.isVisible && viewRememberPSW.isChecked) {
            AppSettings.instance.password = viewEditTextPassword.text.toString()
            AppSettings.instance.email = viewEditTextEmail.text.toString()
        }
    }

    override fun isNetworkEnable(): Boolean {
        return isNetworkConnected(requireContext())
    }
    /**
     * Application-scoped ViewModel shared with other screens through BaseApp's provider. If the
     * application is not a BaseApp, the first access throws NullPointerException.
     */
    private val appViewModel: PageViewModel by lazy {
        val app = requireActivity().application as? BaseApp
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
        app.getAppViewModelProvider().get(PageViewModel::class.java)
    }
    override fun initView() {
        // Only PageInfo events start a WeChat login here. The PageName and PageDefault values this
        // fragment posts itself do not match that check and are ignored.
        appViewModel.pageState.observe(this) {
            if (it is PageEvent.PageInfo) {
                viewModel.wxLogin(it.info)
            }
        }
    }

    /**
     * Fields are cleared before the switch to tab 0. Leaving the register tab therefore stores
     * empty strings in its slots, while tab 0's onTabSelected restores the sign-in slots. The
     * registered email is set last so it overrides the restored sign-in email.
     */
    override fun onRegisterCallback(email: String) {
        this.viewEditTextName.setText("")
        this.viewEditTextEmail.setText("")
        this.viewEditTextPassword.setText("")
        this.viewEditTextCode.setText("")
        this.viewTabLayout.selectTab(viewTabLayout.getTabAt(0))
        this.viewEditTextEmail.setText(email)
    }

    override fun onSendEmailVCodeDownCount(count: Int) {

        //-1禁用发送按钮，0恢复发送按钮，>0显示剩余秒数
        when (count) {
            -1 -> {
                if (this.viewTextSendCode.isEnabled) {
                    this.viewTextSendCode.isEnabled = false
                    this.viewTextSendCode.alpha = 0.5f
                }
            }

            0 -> {
                if (!this.viewTextSendCode.isEnabled) {
                    this.viewTextSendCode.isEnabled = true
                    this.viewTextSendCode.alpha = 1f
                }
                this.viewTextSendCode.setText(com.drameria.acase.R.string.text_send_code)
            }

            else -> {
                // Any value other than -1 or 0 lands here. For count 45 the label becomes
                // sendCodeText followed by "(45)". If the send-code button has not been clicked
                // yet, sendCodeText is still empty and only the bracketed number shows.
                this.viewTextSendCode.setText("$sendCodeText($count)")
            }
        }
    }

    override fun onShowLoading(isShow: Boolean) {
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(requireContext())
        }
        loadingDialog?.setShowing(isShow)
    }

    override fun onShowMessage(message: Int) {
        // The tip stays visible for 3000, passed as the duration argument of showTextResource.
        viewTextTips.showTextResource(message, 3000)
    }

    override fun onShowToast(message: Int) {
        showFragmentSnackbar(message)
    }

    override fun onSignInCallback(userInfo: UserInfo) {
        // The user is saved before the page name is posted and the activity finishes, so observers
        // that read AppSettings after the event see the new user.
        AppSettings.instance.saveUser(requireContext(), userInfo)
        appViewModel.pageState.postValue(PageEvent.PageName(userInfo.name))
        requireActivity().finish()
    }

    override fun onWXLoginSuccess(data: Any) {
        appViewModel.pageState.postValue(PageEvent.PageDefault())
        requireActivity().finish()
    }

    override fun onPreInit() {
        viewLocalNumberLogin.setOnClickListener {
            start(OneClickLoginFragment.newInstance())
        }
        viewWeiXin.setOnClickListener {
            // throttleClick limits how often repeated taps reach the agreement check and the auth
            // request. WeChat auth starts only when the agreement checkbox is ticked.
            it.throttleClick {
                if (checkView.isChecked) {
                    (requireActivity() as LoginActivity).startWeChatAuth()
                } else {
                    showFragmentSnackbar(com.drameria.acase.R.string.text_please_agree_privacy)
                }
            }
        }
        viewBack.setOnClickListener {
            onBackPressed()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Registers this fragment as the receiver of the ViewModel's Event callbacks. It comes
        // first so the listeners wired below can trigger requests that report back.
        viewModel.initEvent(this)

        viewTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Runs before onTabSelected for the new tab, so the old tab's email and password are
            // stored before setMode and the new tab's values replace them.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                emails[tab.position] = viewEditTextEmail.text.toString()
                passwords[tab.position] = viewEditTextPassword.text.toString()
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                setMode(tab.position)
                // These setText calls fire inputWatcher. On the sign-in tab with remember checked,
                // the restored values are written straight back to AppSettings.
                viewEditTextEmail.setText(emails[tab.position])
                viewEditTextPassword.setText(passwords[tab.position])
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        viewEditTextName.bindClearableInput(viewIconName, R.drawable.ic_input_user_name)
        viewEditTextEmail.bindClearableInput(viewIconEmail, R.drawable.ic_input_email)

        viewButtonAction.setOnClickListener {
            // Stops with a snackbar whenever DeviceHolder.isIdleCase() returns false, before any
            // field is checked.
            if (!DeviceHolder.isIdleCase()) {
                showFragmentSnackbar(com.drameria.acase.R.string.tips_failed_profile_network_unavailable)
                return@setOnClickListener
            }
            if (viewTabLayout.selectedTabPosition == 0) {
                // Emptiness is tested on trimmed text, but the untrimmed text is sent. A password
                // of only spaces is rejected, while " a " is sent with its spaces.
                if (viewEditTextEmail.text.trim().isEmpty() || viewEditTextPassword.text.trim().isEmpty()) {
                    showFragmentSnackbar(com.drameria.acase.R.string.tips_email_password_empty)
                    return@setOnClickListener
                }
                if (checkView.isChecked) {
                    viewModel.signIn(
                        viewEditTextEmail.text.toString(),
                        viewEditTextPassword.text.toString()
                    )
                } else {
                    showFragmentSnackbar(com.drameria.acase.R.string.text_please_agree_privacy)
                }
            } else {
                // On the register tab the name, email and password must be non-empty. The
                // verification code is not checked here and is sent as typed, even when blank.
                if (viewEditTextName.text.trim().isEmpty()
                    || viewEditTextEmail.text.trim().isEmpty()
                    || viewEditTextPassword.text.trim().isEmpty()
                ) {
                    showFragmentSnackbar(com.drameria.acase.R.string.tips_name_email_password_empty)
                    return@setOnClickListener
                }
                if (checkView.isChecked) {
                    viewModel.register(
                        viewEditTextEmail.text.toString(),
                        viewEditTextPassword.text.toString(),
                        viewEditTextName.text.toString(),
                        viewEditTextCode.text.toString()
                    )
                } else {
                    showFragmentSnackbar(com.drameria.acase.R.string.text_please_agree_privacy)
                }
            }
        }
        viewEditTextName.addTextChangedListener(inputWatcher)
        viewEditTextEmail.addTextChangedListener(inputWatcher)
        viewEditTextPassword.addTextChangedListener(inputWatcher)
        viewEditTextCode.addTextChangedListener(inputWatcher)

        // Loads stored credentials. The inputWatcher is already attached, so these calls also run
        // saveRememberedCredentials.
        viewEditTextPassword.setText(AppSettings.instance.password)
        viewEditTextEmail.setText(AppSettings.instance.email)
        if (AppSettings.instance.password.isNotEmpty() || AppSettings.instance.email.isNotEmpty()) {
            // The checkbox is ticked before its change listener is attached at the end of this
            // setup, so this ticking writes nothing back to AppSettings.
            viewRememberPSW.isChecked = true
        }

        viewIconPassword.setOnClickListener {
            // The selected state doubles as the reveal flag. When selected, the password shows as
            // plain text; when not, it is masked.
            it.isSelected = !it.isSelected
            viewEditTextPassword.transformationMethod = if (it.isSelected) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
        }

        viewEditTextPassword.setOnEditorActionListener { _, actionId, event ->
            println("============viewEditTextPassword actionId=$actionId ,event=$event")
            // Only on the sign-in tab, and only for editor action id 6, is the action button
            // clicked, so the same validation and agreement checks apply. Returning false leaves
            // the default handling of the action in place.
            if (viewTabLayout.selectedTabPosition == 0 && actionId == 6) {
                this.viewButtonAction.performClick()
            }
            false
        }

        viewTextForgot.setOnClickListener {
            startActivity(Intent(requireContext(), ChangeSignInPwsActivity::class.java))
        }
        viewTextSendCode.setOnClickListener {
            // Caches the button's original label on the first click so the countdown can append
            // seconds to it.
            if (this.sendCodeText.isEmpty()) {
                this.sendCodeText = resources.getString(com.drameria.acase.R.string.text_send_code)
            }
            // Email and name are sent as typed. The ViewModel drives the button afterwards through
            // onSendEmailVCodeDownCount.
            viewModel.getEmailVCode(
                this.viewEditTextEmail.text.toString(),
                this.viewEditTextName.text.toString()
            )
        }

        // Ticking stores the current fields at once. Unticking clears both stored values to empty
        // strings, so the next launch starts with empty fields and the box unticked.
        viewRememberPSW.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.instance.password = viewEditTextPassword.text.toString()
                AppSettings.instance.email = viewEditTextEmail.text.toString()
            } else {
                AppSettings.instance.password = ""
                AppSettings.instance.email = ""
            }
        }
        // Writes the loaded values back once setup is done, provided the box is currently visible
        // and checked.
        saveRememberedCredentials()

        //配置相应协议
        val string = getString(com.drameria.acase.R.string.text_check_consent_agreement)
        var str = SpannableString(string)

        val clickUserAgreement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                start(
                    WebFragment.newInstance(
                        getString(com.drameria.acase.R.string.text_user_agreement)
                    )
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#3181C1") //设置文件颜色
                ds.isUnderlineText = false
            }
        }
        // The user-agreement link covers the text from where the text_check_1 string starts up to
        // where text_check_3 starts. If either substring is missing from the consent text, indexOf
        // gives -1 and setSpan throws.
        str.setSpan(
            clickUserAgreement,
            string.indexOf(getString(com.drameria.acase.R.string.text_check_1)),
            string.indexOf(getString(com.drameria.acase.R.string.text_check_3)),
            0
        )

        val clickPrivacyAgreement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                start(
                    WebFragment.newInstance(
                        getString(com.drameria.acase.R.string.text_privacy_agreement)
                    )
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#3181C1") //设置文件颜色
                ds.isUnderlineText = false
            }
        }
        // The privacy link runs from where the text_check_2 string starts to the end of the
        // consent text.
        str.setSpan(
            clickPrivacyAgreement,
            string.indexOf(getString(com.drameria.acase.R.string.text_check_2)),
            string.length,
            0
        )
        checkTextView.text = str
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick
        // handlers.
        checkTextView.movementMethod = LinkMovementMethod.getInstance()

        checkTextView.movementMethod = LinkMovementMethod.getInstance()

    }

    override fun getLayoutId(): Int = R.layout.fragment_login

    companion object {
        /**
         * Attaches an empty arguments Bundle. The fragment reads no arguments in the code here.
         */
        fun newInstance(): LoginFragment {
            val args = Bundle()
            val fragment = LoginFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
