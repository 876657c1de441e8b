/*
 * Holds a Profile and an Event that covers sign-in, registration, verification-code countdown,
 * messages and loading. initialize must set the event before any use, and the constructor
 * parameters lifecycleOwner and context are not kept.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.drameria.common.viewmodel.BaseViewModel
import net.Profile
import java.util.regex.Pattern

class SignInAndRegisterViewModel(lifecycleOwner: LifecycleOwner, context: Context) : BaseViewModel() {

    private val profile: Profile = Profile()
    private lateinit var event: Event

    fun initialize(event: Event) {
        this.event = event
    }

    interface Event {
        fun onSignInCallback(result: String)
        fun onSendEmailVCodeDownCount(downCount: Int)
        fun onShowMessage(resId: Int)
        fun onShowLoading(show: Boolean)
        fun onRegisterCallback(result: String)
    }

    private fun String.isEmailAddressEnable(): Boolean {
        val pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")
        val matcher = pattern.matcher(this)
        return matcher.find()
    }
}
