/*
 * Logs the string form of a non-null throwable through DvrLog and ignores null causes.
 */
package com.renvofen.shhcdvcam.viewmodel

import app.dvr.DvrLog

internal val connectErrorLogger: (Throwable?) -> Unit = { cause ->
    cause?.let {
        DvrLog.logDebug(it.toString(), true)
    }
}
