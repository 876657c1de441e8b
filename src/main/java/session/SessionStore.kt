package session

import app.core.AppSettings

/** The signed-in account's session, as stored at sign-in (AppSettings.saveUser). */
object SessionStore {
    fun attach(): SessionStore = this

    /** The account server's token of the signed-in user; "" when signed out. */
    fun getUserToken(): String = AppSettings.getInstance().getToken() ?: ""
}
