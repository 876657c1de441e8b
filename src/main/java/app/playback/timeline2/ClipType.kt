/*
 * Three kinds a recording clip can be tagged with.
 */
package app.playback.timeline2

enum class ClipType {
    NORMAL, URGENT, PARKING
}
