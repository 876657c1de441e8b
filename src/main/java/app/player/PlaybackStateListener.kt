/*
 * Receives a playback state code and a buffered percentage from the player.
 */
package app.player

interface PlaybackStateListener {
    fun setPlaybackState(state: Int)
    fun setBufferPercent(bufferPercent: Int)
}
