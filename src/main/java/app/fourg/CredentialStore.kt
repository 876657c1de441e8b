/*
 * Keeps the 4G cloud login and per-device passwords in the private "four_g_credentials"
 * SharedPreferences. Writes use apply, so they return before the data reaches disk, and clear
 * removes the account and every device password at once.
 */
package app.fourg

import android.content.Context

/** The 4G cloud account name and password, and each device's password under its account. */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("four_g_credentials", Context.MODE_PRIVATE)

    /**
     * An unset name reads as "", while an unset password stays null.
     */
    val accountName: String get() = prefs.getString("account_name", "").orEmpty()

    val accountPassword: String? get() = prefs.getString("account_password", null)

    fun saveAccount(name: String, password: String) {
        prefs.edit().putString("account_name", name).putString("account_password", password).apply()
    }

    /**
     * The key joins account and IMEI, so one IMEI under two accounts keeps two passwords.
     */
    fun getDevicePassword(account: String, imei: String): String? = prefs.getString("device:$account:$imei", null)

    fun saveDevicePassword(account: String, imei: String, password: String) {
        prefs.edit().putString("device:$account:$imei", password).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
