/*
 * Deletes the account through the service, then refreshes the shown content.
 */
package com.renvofen.shhcdvcam.fourg

internal suspend fun FourGActivity.accountRefreshCoroutine() {
    service.deleteAccount()
    refreshContent()
}
