/*
 * Stores an optional Event for toast and connect-dialog callbacks; event stays null until
 * initEvent is called.
 */
package com.renvofen.shhcdvcam.viewmodel

import com.drameria.common.viewmodel.BaseViewModel

class LocalAlbumViewModel : BaseViewModel() {

    private var event: Event? = null

    fun initEvent(event: Event) {
        this.event = event
    }

    interface Event {
        fun onShowToast(resId: Int)
        fun onShowConnectDialog()
    }
}
