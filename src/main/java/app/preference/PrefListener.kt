/*
 * Declares three callbacks, one for each outcome: accept, reject or dismiss.
 */
package app.preference

interface PrefListener {
    fun onAccept()
    fun onReject()
    fun onDismiss()
}
