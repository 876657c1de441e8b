/*
 * Adapts both SurfaceView and TextureView lifecycles to one subclass contract. Whenever a surface
 * appears or changes, onSurfaceReady gets it first, then the surface field is updated and
 * onSurfaceSizeChanged receives the size; either destroy callback calls release and clears the
 * field.
 */
package app.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

/**
 * Forwards [SurfaceHolder.Callback] and [TextureView.SurfaceTextureListener] events to
 * [onSurfaceReady], [onSurfaceSizeChanged] and [release], keeping the current [surface].
 */
abstract class SurfaceCallbackHost : SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    /**
     * Last surface handed to onSurfaceReady; null after either destroy callback.
     */
    var surface: Surface? = null
    abstract fun onSurfaceReady(surface: Surface)

    abstract fun onSurfaceSizeChanged(width: Int, height: Int)

    abstract fun release()

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // surfaceChanged can fire several times, and each call hands the holder's surface to
        // onSurfaceReady again.
        val surface=holder.surface
        // Runs before the field is assigned, so inside onSurfaceReady the surface field still
        // holds the previous value or null.
        onSurfaceReady(surface)
        this.surface=holder.surface
        onSurfaceSizeChanged(width, height)
        println("==========surfaceChanged")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        release()
        this.surface = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        println("============onSurfaceTextureAvailable")
        // A new Surface wraps the texture each time it becomes available.
        val surface = Surface(surfaceTexture)
        onSurfaceReady(surface)
        this.surface = surface
        onSurfaceSizeChanged(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        onSurfaceSizeChanged(width, height)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Returning true lets TextureView release the SurfaceTexture once this returns.
        release()
        this.surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
