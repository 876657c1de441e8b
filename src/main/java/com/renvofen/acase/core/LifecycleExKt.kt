/*
 * Lifecycle helpers that attach a LifecycleEventObserver to an owner and detach it when ON_DESTROY
 * arrives. Two of them run a callback on lifecycle events. The LiveData extensions register the
 * given observer and also remove it from the LiveData on ON_DESTROY, so even an observeForever
 * registration ends with the owner.
 */
package com.renvofen.acase.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * A null targetEvent runs block for every event, including ON_DESTROY, which is passed to block
 * after the observer has already removed itself.
 */
fun LifecycleOwner.observeEvent(targetEvent: Lifecycle.Event?, block: (Lifecycle.Event) -> Unit) {
    this.lifecycle.addObserver(object : LifecycleEventObserver {

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }

            if (targetEvent == null || event == targetEvent) {
                block(event)
            }
        }
    })
}

/**
 * filterEvent is fixed to ON_DESTROY, so block runs once, when the owner is destroyed, right after
 * the observer removes itself.
 */
fun LifecycleOwner.observeUntilDestroy(block: () -> Unit) {
    val filterEvent = Lifecycle.Event.ON_DESTROY
    this.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }

            if (filterEvent == null || event == filterEvent) {
                block()
            }
        }
    })
}


/**
 * The lifecycle observer is added before observe, so on ON_DESTROY it removes the LiveData
 * observer explicitly and then removes itself.
 */
fun <T> LiveData<T>.observeLiveDataUntilDestroy(lifecycle: LifecycleOwner, observer: Observer<T>) {
    lifecycle.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

            if (event == Lifecycle.Event.ON_DESTROY) {
                removeObserver(observer)
                source.lifecycle.removeObserver(this)
            }

        }
    })
    observe(lifecycle, observer)
}


/**
 * observeForever delivers values whatever the lifecycle state is, so the added lifecycle observer
 * is the only thing here that removes the observer, on ON_DESTROY.
 */
fun <T> LiveData<T>.observeForeverUntilDestroy(
    lifecycle: LifecycleOwner,
    observer: Observer<T>
) {
    lifecycle.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

            if (event == Lifecycle.Event.ON_DESTROY) {
                removeObserver(observer)
                source.lifecycle.removeObserver(this)
            }

        }
    })
    observeForever(observer)
}

/** The same, with the LiveData as the first argument, as some callers write it. */
@JvmName("observeLiveDataUntilDestroyOf")
fun <T> observeLiveDataUntilDestroy(liveData: LiveData<T>, lifecycle: LifecycleOwner, observer: Observer<T>) =
    liveData.observeLiveDataUntilDestroy(lifecycle, observer)
