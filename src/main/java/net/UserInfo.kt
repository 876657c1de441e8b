package net

/** The signed-in account: the session token and display name from the account server, and the e-mail used to sign in. */
data class UserInfo(var token: String, var name: String) {
    var email: String = ""
    var userId: String = ""
}
