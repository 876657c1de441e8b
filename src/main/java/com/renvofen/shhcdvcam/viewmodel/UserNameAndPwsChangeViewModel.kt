/*
 * Validates requests to change the user name or password, then runs the profile call in a
 * coroutine and reports the outcome through the Event callbacks. initialize must run before either
 * change method, because event and token are lateinit. Each accepted request turns the loading
 * indicator on, calls clearBinding on the Wi-Fi observer, awaits the result code, and calls
 * rebindLastNetwork after the callbacks.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import session.SessionStore
import casemanager.DeviceHolder
import net.Profile
import kotlinx.coroutines.launch

class UserNameAndPwsChangeViewModel : BaseViewModel() {
    private val profile = Profile()
    private lateinit var event: Event
    private lateinit var token: String

    fun initialize(event: Event) {
        this.event = event
        // The token is read once here, so later changes to the stored token are not seen by this
        // view model.
        token = SessionStore.attach().getUserToken().toString()
    }

    /**
     * Returning true only means the request was launched; the real outcome arrives later through
     * onChangeNameCallback. Checks run in order (device idle, network, non-empty name), and only
     * the first failing check's message is shown.
     */
    fun changeName(newName: String): Boolean {
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return false
        }
        if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return false
        }
        if (newName.isEmpty()) {
            event.onShowMessage(R.string.tips_user_name_error)
            return false
        }
        WifiStatusObserver.getInstance().clearBinding()
        event.onShowLoading(true)
        viewModelScope.launch {
            // A result code of 1 means success
            val result = profile.changeNameWithToken(token, newName)
            // -1 marks "no message", so success stays silent while any other code shows the
            // generic failure tip.
            val messageId = if (result == 1) -1 else R.string.tips_operation_failed
            event.onShowLoading(false)
            if (messageId != -1) {
                event.onShowMessage(messageId)
            }
            if (result == 1) {
                // The new name is saved only on success and before the callback fires, so the
                // callback's handler already sees the saved name.
                event.saveWithName(newName)
                event.onChangeNameCallback(true)
            } else {
                event.onChangeNameCallback(false)
            }
            WifiStatusObserver.getInstance().rebindLastNetwork()
        }
        return true
    }

    /**
     * The confirm-versus-new check runs before the device and network checks. The length rule
     * tests confirm, which equals new by that point, so a five-character password is rejected.
     */
    fun changePws(old: String, new: String, confirm: String): Boolean {
        if (confirm != new) {
            event.onShowMessage(R.string.tips_pws_inconsistent)
            return false
        }
        if (!DeviceHolder.isIdleCase()) {
            event.onShowMessage(R.string.tips_failed_profile_network_unavailable)
            return false
        }
        if (!event.isNetworkEnable()) {
            event.onShowMessage(R.string.tips_failed_profile_network_error)
            return false
        }
        if (confirm.length < 6) {
            event.onShowMessage(R.string.tips_password_format_error)
            return false
        }
        WifiStatusObserver.getInstance().clearBinding()
        event.onShowLoading(true)
        viewModelScope.launch {
            // A result code of 1 means success, 6 means the old password was wrong
            val result = profile.changePwsWithToken(token, confirm, old)
            // Every branch yields a real resource, so a message is shown even on success, unlike
            // changeName.
            val messageId = when (result) {
                1 -> R.string.tips_pws_has_been_changed
                6 -> R.string.tips_profile_pws_wrong
                else -> R.string.tips_operation_failed
            }
            event.onShowLoading(false)
            if (messageId != -1) {
                event.onShowMessage(messageId)
            }
            if (result == 1) {
                event.onChangePwsCallback(true)
            } else {
                event.onChangePwsCallback(false)
            }
            WifiStatusObserver.getInstance().rebindLastNetwork()
        }
        return true
    }

    /**
     * The view model calls all of these, including isNetworkEnable, which is queried synchronously
     * before a request launches.
     */
    interface Event {
        fun onShowMessage(resId: Int)

        fun onShowLoading(show: Boolean)

        fun saveWithName(name: String)

        fun onChangeNameCallback(success: Boolean)

        fun isNetworkEnable(): Boolean

        fun onChangePwsCallback(success: Boolean)
    }
}
