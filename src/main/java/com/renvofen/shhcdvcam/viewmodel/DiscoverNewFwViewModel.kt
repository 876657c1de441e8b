/*
 * Holds a toast callback that initEvent assigns; because event is lateinit, initEvent must run
 * before anything reads it.
 */
package com.renvofen.shhcdvcam.viewmodel

import com.drameria.common.viewmodel.BaseViewModel

class DiscoverNewFwViewModel : BaseViewModel() {

    private lateinit var event: Event

    fun initEvent(event: Event) {
        this.event = event
    }

    interface Event {
        fun onShowToast(resId: Int)
    }
}
