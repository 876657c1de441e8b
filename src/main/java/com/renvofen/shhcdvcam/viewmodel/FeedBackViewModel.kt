/*
 * Submits user feedback through AppService in viewModelScope. The request runs between the base
 * class's showDialog and dismissDialog, and success is reported as a toast through the Event
 * callback. initEvent must be called before sendFeedBack, because event is lateinit.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import kotlinx.coroutines.launch
import net.AppService

class FeedBackViewModel : BaseViewModel() {

    private lateinit var event: Event

    fun initEvent(event: Event) {
        this.event = event
    }

    fun sendFeedBack(questionInfo: String, contactInfo: String, isPhone: Boolean) {
        viewModelScope.launch {
            showDialog()
            val result = AppService.getInstance().submitFeedback(
                questionInfo,
                if (isPhone) contactInfo else "",
                if (isPhone) "" else contactInfo
            )
            // A failed result shows no toast, but the dialog is still dismissed.
            if (result.isSuccess()) {
                event.onShowToast(R.string.text_send_success)
            }
            dismissDialog()
        }
    }

    interface Event {
        fun onShowToast(resId: Int)
    }
}
