/*
 * Holds two PageEvent streams for screens, one for page state and one for overlay state. Both are
 * seeded with EmptyEvent, so their first value is not null.
 */
package app.core

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.drameria.common.viewmodel.UnPeekLiveData

class PageViewModel(application: Application) : AndroidViewModel(application){


    internal var pageState = UnPeekLiveData<PageEvent>()
    internal var overlayState = UnPeekLiveData<PageEvent>()

    fun getPageState(): UnPeekLiveData<PageEvent> = pageState

    /**
     * Returns the same object as getPageState.
     */
    val pageEvent: UnPeekLiveData<PageEvent> get() = pageState

    fun getOverlayState(): UnPeekLiveData<PageEvent> = overlayState
    init {
        // Seeded here so a read of value before any post gets EmptyEvent.
        pageState.value = PageEvent.EmptyEvent()
        overlayState.value = PageEvent.EmptyEvent()
    }
}
