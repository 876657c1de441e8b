/*
 * Mutable success flag, true by default, carried by AppEventHolder events.
 */
package app.state

class SuccessState(var success: Boolean = true)
