/*
 * Shows a single screen that handles 4G account login, registration, password recovery and
 * password change, chosen by a mode string taken from the launching Intent. Each time the mode
 * changes, render rebuilds the whole layout, and a mode-specific builder fills the body container
 * through shared helpers for labels, inputs, action rows and the confirm/cancel row. Every network
 * action goes through runBusy, which uses the busy flag so that only one submission runs at a time
 * and turns failures into toasts. The verification-code countdown runs in its own tracked job. All
 * coroutines run on a main-thread scope that is cancelled in onDestroy.
 */
package com.renvofen.shhcdvcam.fourg

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.fourg.DeviceStore
import app.fourg.ErrorMessages
import app.fourg.FourGIdentityDiscovery
import app.fourg.FourGService
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.ui.activity.ContentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Holds the auth screen's state. The mode, busy flag, remote IMEI and verification job persist
 * across re-renders, but the views do not.
 */
class FourGAuthActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Main lets
     * coroutine bodies touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var service: FourGService
    /**
     * Reassigned on every render. Every builder helper adds its views to whichever body is
     * current, so the mode-specific builders must run after this is set.
     */
    private lateinit var body: LinearLayout
    private var mode = MODE_LOGIN
    /**
     * True while a runBusy action is in flight. Further confirm taps are ignored until it clears.
     */
    private var busy = false
    /**
     * Sent back in the login result and used as a fallback IMEI when registering.
     */
    private var remoteImei = ""
    /**
     * Tracks the running verification send and countdown so that a new request or onDestroy can
     * cancel it.
     */
    private var verificationJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws behind the system bars, so render pads the root from insets by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.purple_500)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.main_color)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        service = FourGService.getInstance(this)
        // A missing extra falls back to login. An unknown value also ends up as login through the
        // else branches in render.
        mode = intent.getStringExtra(EXTRA_AUTH_MODE) ?: MODE_LOGIN
        remoteImei = intent.getStringExtra(EXTRA_REMOTE_IMEI).orEmpty()
        render()
    }

    override fun onDestroy() {
        // Cancelling here and then the whole scope stops any coroutine from updating views after
        // the activity is gone.
        verificationJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * setContentView replaces the entire view tree, so switching mode discards all typed input and
     * previous listeners.
     */
    private fun render() {
        setContentView(R.layout.activity_four_g_auth)
        val root = findViewById<LinearLayout>(R.id.fourGAuthRoot)
        findViewById<TextView>(R.id.fourGAuthTitle).text = when (mode) {
            MODE_RECOVER -> "找回密码"
            MODE_REGISTER -> "注册账号"
            MODE_CHANGE_PASSWORD -> "修改密码"
            else -> "登录账号"
        }
        findViewById<android.view.View>(R.id.fourGAuthBack).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.fourGAuthBackText).setOnClickListener { finish() }
        body = findViewById<LinearLayout>(R.id.fourGAuthBody).apply {
            // Register has many more fields, so it starts at 55dp from the top instead of 140dp.
            setPadding(dp(32), dp(if (mode == MODE_REGISTER) 55 else 140), dp(32), dp(24))
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding takes the larger of the navigation bar and the keyboard, so the
            // keyboard pushes the form up rather than covering it.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, maxOf(systemBars.bottom, ime.bottom))
            insets
        }
        // Asks for a fresh insets pass so the new root gets padded right away, not only on the
        // next system change.
        ViewCompat.requestApplyInsets(root)

        when (mode) {
            MODE_RECOVER -> renderRecover()
            MODE_REGISTER -> renderRegister()
            MODE_CHANGE_PASSWORD -> renderChangePassword()
            else -> renderLogin()
        }
    }

    /**
     * Builds the login form. Validation checks run in order: the agreement box first, then blank
     * fields. The account is trimmed but the password is sent exactly as typed.
     */
    private fun renderLogin() {
        addLabel("手机号 / 用户名")
        val account = createInputField("请输入手机号或用户名")
        addLabel("账号密码")
        val password = createInputField("请输入密码", true)
        createLinkText("忘记密码？").apply {
            setTextColor(0xFF1683F5.toInt())
            gravity = Gravity.END
            // Switches mode within the same activity and rebuilds, so no new Intent or back-stack
            // entry is created.
            setOnClickListener { mode = MODE_RECOVER; render() }
        }.also { body.addView(it, createFieldParams(48)) }
        val agreement = createAgreementCheckBox()
        agreement.buttonTintList = createCheckTintList()
        body.addView(agreement, createFieldParams(36))
        createLinkText("注册").apply {
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setOnClickListener { mode = MODE_REGISTER; render() }
        }.also { body.addView(it, createFieldParams(42)) }
        addConfirmButtons {
            when {
                !agreement.isChecked -> showToast("请先同意用户协议与隐私政策")
                account.text.toString().trim().isBlank() || password.text.toString().isBlank() -> showToast("请填写账号和密码")
                else -> submitLogin(account.text.toString().trim(), password.text.toString())
            }
        }
    }

    /**
     * The blank checks need no trim, because isBlank already treats whitespace-only input as
     * blank. The passwords are passed untrimmed.
     */
    private fun renderChangePassword() {
        addLabel("原密码")
        val oldPassword = createInputField("请输入原密码", true)
        addLabel("新密码")
        val newPassword = createInputField("请输入新密码", true)
        addLabel("确认密码")
        val confirmPassword = createInputField("请再次输入新密码", true)
        addConfirmButtons {
            val values = listOf(oldPassword.text.toString(), newPassword.text.toString(), confirmPassword.text.toString())
            when {
                values.any { it.isBlank() } -> showToast("请填写全部信息")
                newPassword.text.toString() != confirmPassword.text.toString() -> showToast("两次密码不一致")
                else -> submitChangePassword(oldPassword.text.toString(), newPassword.text.toString())
            }
        }
    }

    /**
     * The code field is created detached so that it can sit inside a row with the send-code action
     * instead of directly in body.
     */
    private fun renderRecover() {
        addLabel("手机号")
        val phone = createInputField("请输入手机号")
        addLabel("短信验证码")
        val code = createInputField("请输入验证码", addToBody = false)

        body.addView(
            createInputWithAction(code, "获取验证码", 0xFF000000.toInt()) { button ->
                sendVerification(button, phone.text.toString().trim())
            },
            createFieldParams(36)
        )
        addLabel("新密码")
        val newPassword = createInputField("请输入新密码", true)
        addLabel("确认新密码")
        val confirmPassword = createInputField("请再次输入新密码", true)
        addConfirmButtons {
            val values = listOf(phone.text.toString(), code.text.toString(), newPassword.text.toString(), confirmPassword.text.toString())
            when {
                values.any { it.trim().isBlank() } -> showToast("请填写全部信息")
                newPassword.text.toString() != confirmPassword.text.toString() -> showToast("两次密码不一致")
                else -> submitRecover(phone.text.toString().trim(), code.text.toString().trim(), newPassword.text.toString())
            }
        }
    }

    /**
     * Builds the registration form. The IMEI can come from typing, the device picker, Intent
     * extras or gateway discovery. An optional separate device password is shown only when the
     * sync box is unchecked.
     */
    private fun renderRegister() {
        addLabel("手机号")
        val phone = createInputField("请输入手机号")
        addLabel("短信验证码")
        val code = createInputField("请输入验证码", addToBody = false)
        body.addView(
            createInputWithAction(code, "获取验证码", 0xFF000000.toInt()) { button ->
                sendVerification(button, phone.text.toString().trim())
            },
            createFieldParams(36)
        )
        addLabel("账号密码")
        val password = createInputField("请输入账号密码", true)
        addLabel("确认密码")
        val confirmPassword = createInputField("请再次输入密码", true)
        addLabel("IMEI")
        val imei = createInputField("请输入或选择设备 IMEI", addToBody = false)
        body.addView(
            createInputWithAction(imei, "选择设备") { chooseDevice(imei) },
            createFieldParams(36)
        )
        val syncDevicePassword = CheckBox(this).apply {
            text = "同步设置设备登录密码"
            textSize = 14f
            isChecked = true
            buttonTintList = createCheckTintList()
        }
        body.addView(syncDevicePassword, createFieldParams(36))
        val devicePassword = createInputField("设备密码", true).apply { visibility = View.GONE }
        val devicePasswordConfirm = createInputField("确认设备密码", true).apply { visibility = View.GONE }
        // Hiding the device-password fields keeps them out of the way while the account password
        // is reused for the device.
        syncDevicePassword.setOnCheckedChangeListener { _, checked ->
            val visibility = if (checked) View.GONE else View.VISIBLE
            devicePassword.visibility = visibility
            devicePasswordConfirm.visibility = visibility
        }
        val agreement = createAgreementCheckBox()
        agreement.buttonTintList = createCheckTintList()
        body.addView(agreement, createFieldParams(36))

        // The checks run in the listed order, so the first failure decides the toast.
        // Device-password checks apply only when sync is off.
        addConfirmButtons {
            val phoneText = phone.text.toString().trim()
            val codeText = code.text.toString().trim()
            val passwordText = password.text.toString()
            val imeiText = imei.text.toString().trim()
            val deviceText = devicePassword.text.toString()
            when {
                !agreement.isChecked -> showToast("请先同意用户协议与隐私政策")
                listOf(phoneText, codeText, passwordText, confirmPassword.text.toString(), imeiText).any { it.isBlank() } -> showToast("请填写全部信息")
                passwordText != confirmPassword.text.toString() -> showToast("两次密码不一致")
                // matches needs the whole string to be 14 to 17 digits. For example,
                // "12345678901234" passes, while a 13-digit value or any value containing a space
                // or letter fails.
                !Regex("[0-9]{14,17}").matches(imeiText) -> showToast("IMEI格式不正确")
                !syncDevicePassword.isChecked && deviceText.isBlank() -> showToast("请输入设备密码")
                !syncDevicePassword.isChecked && deviceText != devicePasswordConfirm.text.toString() -> showToast("两次设备密码不一致")
                else -> {
                    // With sync on, the account password doubles as the device password, and the
                    // hidden fields are ignored.
                    val devicePasswordValue = if (syncDevicePassword.isChecked) passwordText else deviceText
                    submitRegister(phoneText, passwordText, imeiText, codeText, devicePasswordValue)
                }
            }
        }
        // A non-blank connected_imei extra wins. Otherwise the remote IMEI from the launching
        // Intent is used.
        val connectedImei = intent.getStringExtra("connected_imei").orEmpty().ifBlank { remoteImei }
        if (imei.text.isBlank() && connectedImei.isNotBlank()) {
            imei.setText(connectedImei)
        }
        // Auto-detection runs only when no IMEI came from the extras and the phone is on the
        // device gateway.
        if (imei.text.isBlank() && FourGIdentityDiscovery.isOnGateway()) {
            imei.hint = "正在识别设备IMEI..."
            scope.launch {
                val discovered = FourGIdentityDiscovery.detect(this@FourGAuthActivity)
                // Checks again after the suspend point, so a value the user typed during detection
                // is not overwritten.
                if (imei.text.isBlank()) {
                    discovered?.let { imei.setText(it) }
                }
                // The hint is restored whether or not detection found anything.
                imei.hint = "请输入或选择设备 IMEI"
            }
        }
    }

    /**
     * The three service calls run in sequence. If any one throws, the remaining steps and finish
     * are skipped, and runBusy shows the failure toast.
     */
    private fun submitLogin(account: String, password: String) = runBusy("登录失败") {
        service.loginAccount(account, password)
        service.completeRegistrationAfterLogin()
        service.refreshDevices()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_REMOTE_IMEI, remoteImei))
        finish()
    }

    private fun submitRegister(
        phone: String,
        password: String,
        imei: String,
        code: String,
        devicePassword: String
    ) = runBusy("注册失败，请检查注册信息和验证码") {
        service.register(phone, password, imei, code, devicePassword)
        showToast("注册成功，请登录")
        mode = MODE_LOGIN
        render()
    }

    private fun submitChangePassword(oldPassword: String, newPassword: String) = runBusy("账号密码修改失败") {
        service.changeAccountPassword(oldPassword, newPassword)
        showToast("密码修改成功")
        setResult(RESULT_OK)
        finish()
    }

    private fun submitRecover(phone: String, code: String, newPassword: String) = runBusy("找回密码失败，请检查手机号和验证码") {
        service.verifyAndResetPassword(phone, code, newPassword)
        // Clears the current session after the reset, so the user has to log in again with the new
        // password.
        service.clearSession()
        showToast("密码已重置，请重新登录")
        mode = MODE_LOGIN
        render()
    }

    /**
     * On the device gateway, this forces a fresh detection with no fallback to the list. Off the
     * gateway, it offers the stored devices that have an IMEI.
     */
    private fun chooseDevice(target: EditText) {
        if (FourGIdentityDiscovery.isOnGateway()) {
            scope.launch {
                target.hint = "正在识别设备IMEI..."
                val imei = FourGIdentityDiscovery.detect(this@FourGAuthActivity, force = true)
                target.hint = "请输入或选择设备 IMEI"
                if (imei != null) target.setText(imei)
                else showToast("当前设备未返回IMEI，请确认Wi-Fi连接或手动输入")
            }
            return
        }
        // Filtering before labels are built keeps labels and devices in the same order, so the
        // dialog index maps directly to a device.
        val devices = DeviceStore(this).loadDevices().filter { it.imei.isNotBlank() }
        if (devices.isEmpty()) {
            showToast("暂无已识别的4G设备，请先连接设备Wi-Fi")
            return
        }
        // For example, IMEI 123 with Wi-Fi "CamA" shows as "123  (CamA)", and a blank Wi-Fi name
        // shows just the IMEI.
        val labels = devices.map { if (it.wifiName.isBlank()) it.imei else "${it.imei}  (${it.wifiName})" }
        AlertDialog.Builder(this)
            .setTitle("选择设备IMEI")
            .setItems(labels.toTypedArray()) { _, which -> target.setText(devices[which].imei) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Appends a row with cancel (which finishes the screen) and confirm. Each has weight 1 and a
     * 6dp inner margin, which gives two equal buttons with a 12dp gap.
     */
    private fun addConfirmButtons(onConfirm: () -> Unit) {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, 0)
        }
        row.addView(createButton("取消") { finish() }, createFieldParams(50, 1f).apply { rightMargin = dp(6) })
        row.addView(createButton("确定", onConfirm), createFieldParams(50, 1f).apply { leftMargin = dp(6) })
        body.addView(row)
    }

    private fun createButton(text: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            isAllCaps = false
            textSize = 15f
            setTextColor(0xFF000000.toInt())
            setBackgroundResource(R.drawable.selector_btn_connect_bg)
            // Clearing the tint, the state list animator and the elevation lets the selector
            // drawable show as is, with no added colour or press shadow.
            ViewCompat.setBackgroundTintList(this, null)
            stateListAnimator = null
            elevation = 0f
            minHeight = 0
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            includeFontPadding = false
            isSingleLine = true
            setOnClickListener { onClick() }
        }
    }

    private fun addLabel(text: String) {
        body.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(0xFF000000.toInt())
            setPadding(0, dp(12), 0, dp(2))
        })
    }

    private fun createCheckTintList(): ColorStateList {
        // ColorStateList uses the first matching state set. The empty set matches everything, so
        // it must come last to act as the unchecked default.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(0xFF000000.toInt(), 0xFF777777.toInt())
        return ColorStateList(states, colors)
    }

    /**
     * Builds a one-line agreement checkbox whose two bracketed titles are clickable spans opening
     * the matching content page.
     */
    private fun createAgreementCheckBox(): CheckBox {
        return CheckBox(this).apply {
            val agreementUser = "《用户协议》"
            val agreementPrivacy = "《隐私政策》"
            val full = "同意${agreementUser}与${agreementPrivacy}条款"
            val span = SpannableString(full)
            // indexOf finds each title inside the composed text, so the span ranges follow the
            // string if the wording changes.
            val userStart = full.indexOf(agreementUser)
            val privacyStart = full.indexOf(agreementPrivacy)
            val linkColor = 0xFF000000.toInt()
            val userAgreementSpan = object : ClickableSpan() {
                override fun onClick(widget: android.view.View) = openContentPage(R.string.text_user_agreement)
                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.color = linkColor
                    ds.isUnderlineText = false
                }
            }
            val privacyAgreementSpan = object : ClickableSpan() {
                override fun onClick(widget: android.view.View) = openContentPage(R.string.text_privacy_agreement)
                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.color = linkColor
                    ds.isUnderlineText = false
                }
            }
            span.setSpan(userAgreementSpan, userStart, userStart + agreementUser.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(privacyAgreementSpan, privacyStart, privacyStart + agreementPrivacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = span
            textSize = 13f
            maxLines = 1
            isSingleLine = true
            ellipsize = null
            // ClickableSpan only gets taps when a LinkMovementMethod is installed. The zero
            // highlight colour hides the tap highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = 0
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Opens ContentActivity with a fixed start type and the resolved title string for the chosen
     * page.
     */
    private fun openContentPage(titleRes: Int) {
        startActivity(
            Intent(this, ContentActivity::class.java)
                .putExtra("startType", 8)
                .putExtra("title", getString(titleRes))
        )
    }

    /**
     * For example, createFieldParams(50, 1f) gives width 0, a height of dp(50) and weight 1, plus
     * a 2dp top margin.
     */
    private fun createFieldParams(height: Int, weight: Float = 0f): LinearLayout.LayoutParams {
        // With weight 0 the width is MATCH_PARENT. With a weight the width is 0 so the weight
        // decides it. The height is always given in dp.
        return LinearLayout.LayoutParams(if (weight == 0f) LinearLayout.LayoutParams.MATCH_PARENT else 0, dp(height), weight).apply {
            topMargin = dp(2)
        }
    }

    /**
     * Builds a styled single-line input. With addToBody false the caller places it, as the rows
     * from createInputWithAction do.
     */
    private fun createInputField(hint: String, password: Boolean = false, addToBody: Boolean = true): EditText {
        return EditText(this).apply {
            this.hint = hint
            isSingleLine = true
            textSize = 14f
            setTextColor(0xFF000000.toInt())
            setHintTextColor(0xFFB9B9B9.toInt())
            setPadding(dp(14), 0, dp(14), 0)
            background = createRoundedBackground(Color.WHITE, 7).apply { setStroke(dp(1), 0xFFD5D5D5.toInt()) }
            if (password) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                transformationMethod = PasswordTransformationMethod.getInstance()
                // The trailing visibility icon is a selector drawable placed at the right.
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_pws_visible, 0)
                compoundDrawablePadding = dp(8)
                // Tapping the trailing icon area toggles password visibility.
                setOnTouchListener { _, event ->
                    if (event.action == android.view.MotionEvent.ACTION_UP && event.x >= width - dp(56)) {
                        // isSelected stores the shown/hidden state between taps.
                        isSelected = !isSelected
                        transformationMethod = if (isSelected) {
                            HideReturnsTransformationMethod.getInstance()
                        } else {
                            PasswordTransformationMethod.getInstance()
                        }
                        // Changing the transformation can move the cursor, so it is put back at
                        // the end.
                        setSelection(text.length)
                        // Consuming the release keeps the tap from also acting as a normal edit
                        // tap. Other events return false and are handled as usual.
                        true
                    } else {
                        false
                    }
                }
            }
        }.also { field -> if (addToBody) body.addView(field, createFieldParams(36)) }
    }

    private fun createInputWithAction(
        input: EditText,
        actionText: String,
        actionColor: Int = 0xFF1683F5.toInt(),
        onAction: (TextView) -> Unit
    ): LinearLayout {
        // The row draws the single border around both the input and the action, so the input's own
        // border is removed.
        input.background = null
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = createRoundedBackground(Color.WHITE, 7).apply { setStroke(dp(1), 0xFFD5D5D5.toInt()) }
            setPadding(dp(8), 0, dp(14), 0)
            // The input fills the remaining width, and the action text keeps its wrap-content
            // width.
            addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        val verification = createLinkText(actionText).apply {
            setTextColor(actionColor)
            textSize = 14f
            gravity = Gravity.CENTER
            // The TextView itself is passed along, so sendVerification can disable it and write
            // the countdown into it.
            setOnClickListener { onAction(this) }
        }
        row.addView(verification, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        return row
    }

    private fun createLinkText(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(0xFF333333.toInt())
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(4))
        }
    }

    /**
     * Sends a code and turns the button into a 60-second countdown. If the send fails, the failure
     * toast shows, and finally re-enables the button at once.
     */
    private fun sendVerification(button: TextView, phone: String) {
        if (phone.isBlank()) {
            showToast("请输入手机号")
            return
        }
        // A disabled button means a countdown or send is already running.
        if (!button.isEnabled) return
        button.isEnabled = false
        verificationJob?.cancel()
        verificationJob = scope.launch {
            try {
                service.sendVerificationCode(phone)
                showToast("验证码已发送")
                // The button shows 60s down to 1s, one step per second, and the finally block then
                // restores the original label.
                for (second in 60 downTo 1) {
                    button.text = "${second}s"
                    delay(1000L)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is not reported to the user.
            } catch (error: Exception) {
                showToast(ErrorMessages.networkErrorMessage(error, "验证码发送失败"))
            } finally {
                button.isEnabled = true
                button.text = "获取验证码"
            }
        }
    }

    /**
     * The busy flag is set before launching, so rapid taps start at most one action. The finally
     * block clears it even after failures.
     */
    private fun runBusy(message: String, action: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation is not reported as an error.
            } catch (error: Exception) {
                showToast(ErrorMessages.networkErrorMessage(error, message))
            } finally {
                busy = false
            }
        }
    }

    /**
     * The radius is given in dp and converted here.
     */
    private fun createRoundedBackground(color: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
        }
    }

    /**
     * Converts dp to pixels by truncating. For example, 7dp at density 1.5 is 10.5, which becomes
     * 10px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keys for Intent extras and the recognised mode values. Anything else shows the login form.
     */
    companion object {
        const val EXTRA_AUTH_MODE = "four_g_auth_mode"
        const val EXTRA_REMOTE_IMEI = "four_g_auth_remote_imei"
        const val MODE_LOGIN = "login"
        const val MODE_REGISTER = "register"
        const val MODE_RECOVER = "recover"
        const val MODE_CHANGE_PASSWORD = "change_password"
    }
}
