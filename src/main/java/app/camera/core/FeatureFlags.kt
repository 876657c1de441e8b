package app.camera.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the connected camera offers for live preview: the transport ("TCP" or "UDP") and one RTSP
 * address per camera lens. Strategies fill it while they connect; reset() clears it.
 */
object FeatureFlags {
    @Volatile
    var transport: String = "TCP"

    @Volatile
    var available: Boolean = false

    /** One live-preview address per lens. */
    val modes: MutableList<String> = CopyOnWriteArrayList()

    /** The lenses the camera reports; more than one means the lens can be switched. */
    val enabledFlags: List<String> get() = modes

    @Volatile
    private var photoEnabled = true

    fun initialize() {
        // Nothing to load: the values start at their defaults and strategies set them.
    }

    /** Called on every new connection: the previous camera's values no longer hold. */
    fun refresh() = reset()

    fun reset() {
        transport = "TCP"
        available = false
        photoEnabled = true
        modes.clear()
    }

    fun isPhotoEnabled(): Boolean = photoEnabled
}
