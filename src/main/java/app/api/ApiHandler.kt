package app.api

/**
 * Subclasses must implement execute2; this class holds no state of its own.
 */
abstract class ApiHandler {

    abstract fun execute2();

    fun consume(any: Any) {

    }
}
