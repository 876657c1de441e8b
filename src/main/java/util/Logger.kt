package util

import app.dvr.DvrLog

/** The app's log, under the name the firmware update uses. */
object Logger {
    @JvmStatic
    fun log(message: String) = DvrLog.log(message)
}
