package app.api

/**
 * Subclasses must implement cancelAll; this class holds no state of its own.
 */
abstract class ApiHandler {

    abstract fun cancelAll();

    fun consume(any: Any) {

    }
}
