package app.device

import app.preference.PrefListener

suspend fun notifyPreferenceChange(success: Boolean, listener: PrefListener?) {
    if (success) {
        listener?.onAccept()
    } else {
        listener?.onReject()
    }
    // onDismiss runs after either outcome, so it always follows onAccept or onReject.
    listener?.onDismiss()
}
