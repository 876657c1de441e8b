/*
 * Sealed set of events passed to CaseEventListener.onCaseEventChange, so a when over it can cover
 * every subclass without an else branch.
 */
package app.shutter

sealed class ShutterEvent {
    class ResultEvent(val result: ShutterResult) : ShutterEvent()

    class ModeValueEvent(val value: String, val mode: Int) : ShutterEvent()

    class LevelEvent(val level: Int) : ShutterEvent()

    class SpeedEvent(val speed: String) : ShutterEvent()

    class MapEvent(val map: HashMap<String, String>) : ShutterEvent()

    /**
     * data defaults to null, so an event that needs only its code can leave it out.
     */
    class DataEvent(val event: Int, val data: String? = null) : ShutterEvent()

    class CountEvent(val count: Int) : ShutterEvent()

    class BackgroundEvent(val inBackground: Boolean) : ShutterEvent()

    class PathsEvent(val paths: List<String>) : ShutterEvent()
}
