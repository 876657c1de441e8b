/*
 * Passes album events from publishers to registered callbacks and keeps the latest event that no
 * observer has yet received. Callbacks tied to a Lifecycle are dropped on ON_DESTROY, while those
 * added with observeForever stay until removeObserver is called.
 */
package com.renvofen.shhcdvcam.ex

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

object AlbumEventManager {

    /**
     * Copy-on-write, so a callback can remove itself while publish is iterating.
     */
    private val observers = CopyOnWriteArrayList<(AlbumEvent) -> Unit>()

    private var lastEvent : AlbumEvent? = null

    fun publish(event: AlbumEvent) {
        lastEvent = event
        // Callbacks run synchronously on the publisher's thread, in registration order.
        for (observer in observers) {
            observer.invoke(event)
        }
    }

    fun observe(lifecycle: Lifecycle, observer: (AlbumEvent) -> Unit) {
        // Deliver the last published event once to the new observer
        lastEvent?.let { observer(it) }
        // Clearing the event here means only the first observer registered after a publish gets
        // the replay.
        lastEvent = null
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObserver(observer)
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }

    fun observeForever(observer: (AlbumEvent) -> Unit) {
        lastEvent?.let { observer(it) }
        lastEvent = null
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: (AlbumEvent) -> Unit) {
        observers.remove(observer)
    }

    sealed class AlbumEvent{
        class RemotePathsEvent(val pathList: List<String>,val remote: Boolean = false) : AlbumEvent()
        class PathsEvent(val pathList: List<String>) : AlbumEvent()
        class PathEvent(val path: String) : AlbumEvent()
    }
}
