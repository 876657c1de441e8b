/*
 * Loads images into ImageViews one URL at a time through a single app-wide instance. enqueue
 * records a URL with a weak reference to its view and starts a background loop if none is running.
 * The loop takes the oldest pending URL, posts a Glide request onto the view's thread, and waits
 * for the request's listener to mark it ready before taking the next one. Failed URLs are parked
 * in loaded and queued again once pending empties. Lifecycle events pause, restart or wipe the
 * queues, and a generation counter retires older loop threads.
 */
package com.drameria.common.glide

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashMap

class AlbumGlide private constructor(){
    /**
     * Insertion-ordered, so the loop always serves the oldest URL first. Enqueuing a URL that is
     * already pending swaps in the new view but keeps the URL's original position. Weak references
     * let a discarded view be skipped instead of held.
     */
    private val pending: LinkedHashMap<String, WeakReference<ImageView>> = LinkedHashMap()
    /**
     * URLs whose load failed, kept with their view until pending runs empty and they are copied
     * back for another attempt.
     */
    private val loaded: HashMap<String, WeakReference<ImageView>> = HashMap()

    @Volatile
    private var loading = false
    @Volatile
    private var generation = 0
    private val debug = true

    companion object {
        private val instance: Lazy<AlbumGlide> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            AlbumGlide()
        }

        fun getInstance(): AlbumGlide{
            return instance.value
        }
    }

    /**
     * Ties the loop to the given lifecycle: resume restarts it, pause stops it, and destroy also
     * drops both queues.
     */
    fun bindLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(
            LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        resume()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        pause()
                    }
                    Lifecycle.Event.ON_DESTROY -> {
                        destroy()
                    }
                    else -> {}
                }
            }
        )
    }

    @Synchronized
    fun clear(){
        try {
            pending.clear()
            loaded.clear()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    @Synchronized
    fun enqueue(view: ImageView, imageUrl: String) {
        pending[imageUrl] = WeakReference(view)
        // Only the first enqueue after a stop starts a thread; later calls just add to the map
        // that the running loop already reads.
        if (!loading) {
            loading = true
            startLoop()
        }
    }


    /**
     * Not synchronized; the volatile write is enough for the running loop to leave its while
     * condition. pending is kept intact for resume.
     */
    fun pause() {
        loading = false
    }

    @Synchronized
    fun destroy() {
        try {
            loading = false
            pending.clear()
            loaded.clear()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    @Synchronized
    fun resume() {
        if (!loading) {
            loading = true
            startLoop()
        }
    }

    fun startLoop() {
        val gen = synchronized(this) { ++generation }
        thread {
            // Shared between this thread and the Glide callbacks, and always read and written
            // under the AlbumGlide lock. False means one request is in flight, so the loop keeps
            // cycling without starting another.
            val ready = Ref.BooleanRef()
            ready.element = true
            while (loading && gen == generation) {
                synchronized(this@AlbumGlide) {
                if (ready.element) {
                    if (pending.isNotEmpty()) {
                        ready.element = false
                        val imageUrl = pending.keys.first()
                        val imageView = pending[imageUrl]?.get()
                        // A collected view can take no image, so its URL is dropped and the loop
                        // stays ready for the next entry.
                        if (imageView == null) {
                            pending.remove(imageUrl)
                            ready.element = true
                        }
                        imageView?.let { iv ->
                            val requestBuilder: RequestBuilder<Drawable> = Glide.with(iv)
                                .asDrawable()
                                .load(imageUrl)
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        synchronized(this@AlbumGlide) {
                                        // Copies the failed URL's view reference into loaded, so
                                        // the URL is retried after the current pending entries are
                                        // done.
                                        val lImageView = pending[imageUrl]
                                        lImageView?.let {
                                            loaded[imageUrl] = it
                                        }
                                        // 如果加载 某一个 资源失败  pending[imageUrl] 移除 并且 resume 继续加载 处理下一个
                                        pending.remove(imageUrl)
                                        ready.element = true
                                        if(debug){
                                            println("onLoadFailed  imageUrl=$imageUrl")
                                        }
                                        }
                                        // Returning false lets Glide go on to apply its own error
                                        // handling to the target.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        synchronized(this@AlbumGlide) {
                                        pending.remove(imageUrl)
                                        ready.element = true
                                        if(debug){
                                            println("onResourceReady  imageUrl=$imageUrl")
                                        }
                                        }
                                        // Returning false lets Glide set the drawable on the view
                                        // as usual.
                                        return false
                                    }
                                })
                            iv.let { view ->
                                view.post {
                                    requestBuilder.into(view)
                                }
                            }
                        }
                    } else {
                        // 如果 字典 为空 说明 当前的 图片加载 完了 看看 loaded 集合中有么有 如果有 放进去 然后让UI线程 加载一下 再开始 下一轮吧
                        if (loaded.isNotEmpty()) {
                            // loaded is cleared once its URLs are back in pending, so each failed
                            // URL is queued again only once per round.
                            for ((key, value) in loaded) {
                                pending[key] = value
                            }
                            loaded.clear()
                        }
                    }
                }
                }
            }
        }
    }


}
