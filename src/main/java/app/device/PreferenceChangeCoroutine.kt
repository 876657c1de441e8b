package app.device

import app.preference.PrefListener

suspend fun notifyPreferenceChange(success: Boolean, listener: PrefListener?) {
    if (success) {
        listener?.onDismiss()
    } else {
        listener?.onReject()
    }
    // onAccept runs after either outcome, so it always follows onDismiss or onReject.
    listener?.onAccept()
}
