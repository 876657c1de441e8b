/*
 * Forwards every event of the given Lifecycle to onLifecycleChange; on ON_DESTROY it also calls
 * release and then unregisters the observer.
 */
package com.drameria.common.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

open class LifecycleViewModel(
    private val lifecycle: Lifecycle
) : ViewModel() {
    init {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                onLifecycleChange(event)
                if (event == Lifecycle.Event.ON_DESTROY) {
                    release()
                    // source.lifecycle is the lifecycle that sent the event, so this removes the
                    // observer added above.
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    open fun onLifecycleChange(event: Lifecycle.Event) {
    }

    open fun release() {
    }
}
