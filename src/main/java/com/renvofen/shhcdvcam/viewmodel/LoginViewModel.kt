/*
 * Validates input for three account flows (email code request, registration and email sign-in),
 * plus a login from a JSON user string, then runs the server call in viewModelScope and reports
 * results through the Event set by initEvent. The email flows run their checks in the same order:
 * device state, network, address format, then a name or password rule. Each stops at the first
 * check that fails and shows one message id. Around each server call the Wi-Fi binding is cleared
 * through WifiStatusObserver and the last network is rebound afterwards. initEvent must run before
 * any other public method, because event is lateinit.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import casemanager.DeviceHolder
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import app.core.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.AppService
import net.Profile
import org.json.JSONObject
import net.UserInfo

class LoginViewModel : BaseViewModel() {

    /**
     * Implemented by the screen; isNetworkEnable is asked synchronously during validation, while
     * the other callbacks receive string resource ids, loading state or results.
     */
    interface Event {
        fun isNetworkEnable(): Boolean
        fun onShowMessage(strId: Int)
        fun onShowToast(strId: Int)
        fun onShowLoading(show: Boolean)
        fun onSignInCallback(userInfo: UserInfo)
        fun onRegisterCallback(account: String)
        /**
         * getEmailVCode sends -1 when the request starts, then 59 down to 0 during the countdown,
         * or 0 at once on failure or cancellation.
         */
        fun onSendEmailVCodeDownCount(count: Int)
        fun onWXLoginSuccess(result: Any)
    }


    /**
     * Reading this before initEvent throws UninitializedPropertyAccessException.
     */
    lateinit var event: Event
    private val profile: Profile = Profile()


    fun initEvent(event: Event) {
        this.event = event
    }

    private fun String.isEmailAddressEnable(): Boolean {
        // matches() requires the whole text to be an address, so extra text around it fails.
        val pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*".toPattern()
        return pattern.matcher(this).matches()
    }


    /**
     * Shared by getEmailVCode and register, which both cancel it first, so at most one countdown
     * runs.
     */
    private var emailVCodeJob: Job? = null

    /**
     * 获取邮件验证码
     * [email] 邮箱地址
     */
    fun getEmailVCode(email: String, name: String) {
        // Cancelling a previous job fires its completion handler, which resets the counter to 0
        // and rebinds the network.
        emailVCodeJob?.cancel()
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return
        }
        if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return
        }
        if (!email.isEmailAddressEnable()) {
            event.onShowMessage(R.string.tips_email_format_error)
            return
        }
        if (name.isEmpty()) {
            event.onShowMessage(R.string.tips_user_name_error)
            return
        }
        // Lets the screen show that a request is in flight before any result is known.
        event.onSendEmailVCodeDownCount(-1)
        WifiStatusObserver.instance.clearBinding()
        emailVCodeJob = viewModelScope.launch {
            val vcodeResult = profile.getEmailVCode(email, name)
            // Result code 1 means the code was sent, and 4 means the address already exists; any
            // other code is a generic failure.
            val message: Int = when (vcodeResult) {
                1 -> R.string.tips_vcode_sent
                4 -> R.string.tips_email_exists
                else -> R.string.tips_failure
            }
            if (message != -1) {
                event.onShowMessage(message)
            }
            if (vcodeResult != 1) {
                event.onSendEmailVCodeDownCount(0)
            } else {
                // The countdown keeps the job active for about 60 seconds, so the rebind in the
                // completion handler runs only after it reaches 0 or is cancelled.
                var downCount = 60
                while (downCount > 0) {
                    event.onSendEmailVCodeDownCount(--downCount)
                    delay(1000L)
                }
            }
        }.also {
            // Runs on normal end, on an exception or on cancel; a non-null cause means the
            // countdown did not finish, so the counter is reset.
            it.invokeOnCompletion { cause ->
                if (cause != null) {
                    event.onSendEmailVCodeDownCount(0)
                }
                //恢复最后的网络连接
                WifiStatusObserver.instance.rebindLastNetwork()
            }
        }
    }

    /**
     * 注册
     * [email] 邮件地址
     * [password] 密码
     */
    fun register(email: String, password: String, name: String, vCode: String) {
        // Stops any running code countdown; its handler then sends 0 to the screen.
        emailVCodeJob?.cancel()
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return
        }
        if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return
        }
        if (!email.isEmailAddressEnable()) {
            event.onShowMessage(R.string.tips_email_format_error)
            return
        }
        // Only the password length is checked here; name and vCode go to the server as given.
        if (password.length < 6) {
            event.onShowMessage(R.string.tips_password_format_error)
            return
        }
        WifiStatusObserver.instance.clearBinding()
        event.onShowLoading(true)
        viewModelScope.launch {
            val registerResult = profile.register(email, password, name, vCode)
            // Code 1 means registered and 3 means a wrong verification code.
            val message = when (registerResult) {
                1 -> R.string.tips_register_success
                3 -> R.string.tips_vcode_error
                else -> R.string.tips_failure
            }
            event.apply {
                onShowLoading(false)
                if (message != -1) {
                    onShowMessage(message)
                }
                // The screen gets the email only on success, after loading is hidden and the
                // message is shown.
                if (registerResult == 1) {
                    onRegisterCallback(email)
                }
            }
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.rebindLastNetwork()
            }
        }
    }

    /**
     * 登录
     * [email] 邮件地址
     * [password] 密码
     */
    fun signIn(email: String, password: String) {
        // Unlike the other two email flows, sign-in leaves emailVCodeJob running.
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return
        }
        if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return
        }
        if (!email.isEmailAddressEnable()) {
            event.onShowMessage(R.string.tips_email_format_error)
            return
        }
        if (password.length < 6) {
            event.onShowMessage(R.string.tips_password_format_error)
            return
        }
        WifiStatusObserver.instance.clearBinding()
        event.onShowLoading(true)
        viewModelScope.launch {
            val result = profile.signIn(email, password)
            // Waits 500 ms after the response before the result is shown.
            delay(500L)
            // -1 marks success, which shows no message and takes the else branch below; 5 means
            // the user does not exist and 6 means a wrong name or password.
            val message: Int = when (result.first) {
                1 -> {
                    -1
                }
                5 -> {
                    R.string.tips_profile_user_not_exist
                }
                6 -> {
                    R.string.tips_profile_username_or_pws_wrong
                }
                else -> {
                    R.string.tips_failure
                }
            }
            if (message != -1) {
                event.onShowMessage(message)
            } else {
                println("jdhfujshfusdij  " + result + "   " + result.second?.userId)
                // If result.second is null the callback is skipped, and saveUserId receives the
                // text "null", since toString on a null receiver gives that.
                val info = result.second
                info?.email = email
                info?.let { event.onSignInCallback(it) }
                AppSettings.instance.saveUserId(info?.userId.toString())
            }
            // Loading is hidden on both the success and the error path.
            event.onShowLoading(false)
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.rebindLastNetwork()
            }
        }
    }

    /**
     * No input checks are done; info must be a JSON object string, and missing keys reach the
     * server as empty strings.
     */
    fun wxLogin(info: String) {
        showDialog()
        viewModelScope.launch {
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.clearBinding()
            }
            // The WeChat user (LoginActivity's JSON) is registered with the app server, kept, and reported.
            val user = JSONObject(info)
            val result = AppService.getInstance().wxLogin(user.optString("unionid"), user.optString("nickname"),
                user.optString("sex"), user.optString("province"), user.optString("city"),
                user.optString("country"), user.optString("headImgUrl"))
            // The network is rebound before the dialog closes and the result is reported.
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.rebindLastNetwork()
            }
            dismissDialog()
            // On success the raw info string is saved and the server's dataValue is passed to the
            // screen.
            if (result.isSuccess()) {
                AppSettings.instance.saveWxUser(info)
                event.onWXLoginSuccess(result.dataValue)
            } else {
                event.onShowMessage(R.string.tips_failure)
            }
        }
    }


}
