package com.renvofen.shhcdvcam.fourg

private suspend fun FourGActivity.accountSyncCoroutine() {
    // If logout throws, the content is left unrefreshed.
    service.logout()
    refreshContent()
}
