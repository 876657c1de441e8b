/*
 * Keeps a process-wide list of case event listeners and forwards each dispatched ShutterEvent to
 * every listener in the list. Listeners added with a lifecycle owner drop out when that owner is
 * destroyed. Listeners added without one stay until removeObserver is called.
 */
package com.drameria.acase

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.CopyOnWriteArrayList

import app.shutter.CaseEventListener
import app.shutter.ShutterEvent

object CameraEventObserver {

    private val observers = CopyOnWriteArrayList<CaseEventListener>()

    fun addEventObserver(owner: LifecycleOwner, observer: CaseEventListener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets one callback per
        // event.
        observers.addIfAbsent(observer)

        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                observers.remove(observer)
            }
        })
    }

    fun addObserver(observer: CaseEventListener) {
        observers.addIfAbsent(observer)
    }

    /**
     * Iteration runs over a snapshot of the copy-on-write list, so a listener may remove itself
     * during the callback.
     */
    @Synchronized
    fun dispatchCaseEvent(caseEvent: ShutterEvent) {
        observers.forEach {
            it.onCaseEventChange(caseEvent)
        }
    }

    fun removeObserver(observer: CaseEventListener) {
        observers.remove(observer)
    }


}
