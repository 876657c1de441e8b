package app.media2

import com.drameria.acase.bean.MediaItem
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Playlists handed from the album to the player by id, so no large list goes through an Intent.
 * An entry stays until the player removes it.
 */
object PlaybackSessionRegistry {
    private val sessions = ConcurrentHashMap<String, List<MediaItem>>()

    fun register(list: List<MediaItem>): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = ArrayList(list)
        return id
    }

    fun peek(id: String): List<MediaItem>? = sessions[id]

    fun remove(id: String): List<MediaItem>? = sessions.remove(id)
}
