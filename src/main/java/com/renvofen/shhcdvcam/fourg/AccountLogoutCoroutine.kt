/*
 * Logs the user out, clears pending auth, refreshes, then reopens login.
 */
package com.renvofen.shhcdvcam.fourg

internal suspend fun FourGActivity.accountLogoutCoroutine() {
    service.logout()
    authPending = false
    refreshContent()
    launchAuthWithDefaults("login")
}
