/*
 * Requests an upload token and runs a network test through AppService in viewModelScope. Each
 * result goes to the Event that initEvent sets, and it must be set first because event is
 * lateinit.
 */
package com.renvofen.shhcdvcam.viewmodel

import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import com.drameria.common.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.AppService
import net.UploadToken

class MainViewModel : BaseViewModel() {
    lateinit var event: Event

    fun initEvent(event: Event) {
        this.event = event
    }

    fun ossPost(mid: String) {
        viewModelScope.launch {
            // Spaces are stripped from mid only for the token request; ossUpload still receives
            // the unmodified mid, so "a b" requests with "ab" but passes "a b" on.
            val result = AppService.getInstance().getUploadToken(mid.replace(" ", ""))
            event.ossUpload(result, mid)
        }
    }

    fun testNet() {
        viewModelScope.launch {
            delay(600)
            val result = AppService.getInstance().testNet()
            withContext(Dispatchers.Main) {
                event.onTestNetResult(result.isSuccess())
            }
        }
    }

    interface Event {
        fun onTestNetResult(isSuccess: Boolean)

        fun ossUpload(result: ApiResult<UploadToken>, mid: String)
    }
}
