/*
 * Listener contract with a reset hook and a setter for connected or disconnected status.
 */
package app.wifi

interface ConnectionCallback {
    fun reset()
    fun setConnected(connected: Boolean)
}
