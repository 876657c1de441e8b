/*
 * Keeps a lateinit toast callback that initEvent assigns; initEvent must be called before the
 * event is used.
 */
package com.renvofen.shhcdvcam.viewmodel

import com.drameria.common.viewmodel.BaseViewModel

class OneClickLoginViewModel : BaseViewModel() {

    private lateinit var event: Event

    fun initEvent(event: Event) {
        this.event = event
    }

    interface Event {
        fun onShowToast(resId: Int)
    }
}
