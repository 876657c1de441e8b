/*
 * Lets a user reset their sign-in password. It validates the email, password and code, asks the
 * profile service to email a verification code, then submits the new password, and reports every
 * outcome through an Event. initialize must run first, because the other methods use the lateinit
 * event. Each request runs in viewModelScope: the Wi-Fi binding is cleared before the request and
 * rebound once it ends. A sent code starts a 60-second countdown job, which changePws or a later
 * getEmailVCode cancels.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import casemanager.DeviceHolder
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.Profile
import java.util.regex.Pattern

class ChangeSignInPwsViewModel : BaseViewModel() {
    interface Event {
        fun onShowMessage(resId: Int)
        fun onShowLoading(isShow: Boolean)
        fun onSendEmailVCodeDownCount(second: Int)
        fun onChangeSignInPwsCallback(success: Boolean)
        fun isNetworkEnable(): Boolean
    }

    /**
     * Set only by initialize; any other method called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var event: Event
    /**
     * Keeps the latest code-request job so a new request or a password change can cancel its
     * countdown.
     */
    private var emailVCodeJob: Job? = null
    private val profile = Profile()

    private fun isEmailAddressEnable(email: String): Boolean {
        return Pattern.compile(
            "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
        ).matcher(email).matches()
    }

    /**
     * Returns true once the checks pass and the request is launched, not when the change succeeds;
     * false means a message was shown and nothing was sent. Checks run in order and only the first
     * failure is reported, e.g. a 5-character password stops before vCode is checked.
     */
    fun changePws(email: String, password: String, vCode: String): Boolean {
        // Stops any running code countdown; that job's completion handler then sends a countdown
        // of 0.
        emailVCodeJob?.cancel()
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return false
        } else if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return false
        } else if (!isEmailAddressEnable(email)) {
            event.onShowMessage(R.string.tips_email_format_error)
            return false
        } else if (password.length < 6) {
            event.onShowMessage(R.string.tips_password_format_error)
            return false
        } else if (vCode.length != 6) {
            event.onShowMessage(R.string.tips_vcode_format_error)
            return false
        }
        WifiStatusObserver.instance.clearBinding()
        event.onShowLoading(true)
        viewModelScope.launch {
            val statusCode = profile.changePws(email, password, vCode)
            // Only status 1 counts as success; 5 and 3 get specific messages and any other value a
            // generic failure.
            val resId = when (statusCode) {
                5 -> R.string.tips_profile_user_not_exist
                3 -> R.string.tips_vcode_error
                1 -> R.string.tips_pws_has_been_changed
                else -> R.string.tips_operation_failed
            }
            event.onShowLoading(false)
            if (resId != -1) {
                event.onShowMessage(resId)
            }
            if (statusCode != 1) {
                event.onChangeSignInPwsCallback(false)
                WifiStatusObserver.instance.rebindLastNetwork()
            } else {
                // On success the callback and the network rebind wait 3 seconds after the message
                // is shown.
                delay(3000L)
                event.onChangeSignInPwsCallback(true)
                WifiStatusObserver.instance.rebindLastNetwork()
            }
        }
        return true
    }

    fun getEmailVCode(email: String) {
        emailVCodeJob?.cancel()
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return
        } else if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return
        } else if (!isEmailAddressEnable(email)) {
            event.onShowMessage(R.string.tips_email_format_error)
            return
        }
        // -1 signals that a request has started, ahead of any countdown value.
        event.onSendEmailVCodeDownCount(-1)
        WifiStatusObserver.instance.clearBinding()
        val job = viewModelScope.launch {
            val statusCode = profile.getEmailVCode(email, "", true)
            val resId = when (statusCode) {
                5 -> R.string.tips_profile_user_not_exist
                4 -> R.string.tips_email_exists
                1 -> R.string.tips_vcode_sent
                else -> R.string.tips_operation_failed
            }
            event.onShowMessage(resId)
            if (statusCode != 1) {
                event.onSendEmailVCodeDownCount(0)
                return@launch
            }
            // Sends 59 down to 0, one value per second; the loop ends after a last one-second
            // delay following 0.
            var countDown = 60
            while (countDown > 0) {
                countDown--
                event.onSendEmailVCodeDownCount(countDown)
                delay(1000L)
            }
        }
        // it is non-null only when the job was cancelled or failed, so only then is the countdown
        // forced to 0; the network is rebound in every case.
        job.invokeOnCompletion {
            it?.let {
                event.onSendEmailVCodeDownCount(0)
            }
            WifiStatusObserver.instance.rebindLastNetwork()
        }
        emailVCodeJob = job
    }

    fun initialize(event: Event) {
        this.event = event
    }
}
