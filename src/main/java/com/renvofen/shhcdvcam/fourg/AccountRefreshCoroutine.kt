package com.renvofen.shhcdvcam.fourg

private suspend fun FourGActivity.accountRefreshCoroutine() {
    // If deleteAccount throws, refreshContent is skipped.
    service.deleteAccount()
    refreshContent()
}
