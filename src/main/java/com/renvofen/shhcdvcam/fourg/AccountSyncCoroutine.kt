/*
 * Logs out through the service and refreshes, without reopening the login screen.
 */
package com.renvofen.shhcdvcam.fourg

internal suspend fun FourGActivity.accountSyncCoroutine() {
    service.logout()
    refreshContent()
}
