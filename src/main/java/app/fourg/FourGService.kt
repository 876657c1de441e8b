/*
 * Keeps one shared client session for a GPS cloud service: an account login of type ENTERPRISE
 * plus per-IMEI device logins of type USER, each held as a FourGSession whose mdsToken goes with
 * the requests sent through FourGApi. Account calls go through ensureAccount, which restores or
 * logs in again from the in-memory password or CredentialStore. Password and profile changes go
 * through reauthenticateAccount, which does a fresh login first. Most device calls start with
 * requireBound, which reloads the device list so `devices` is current. Passwords are mirrored
 * between memory and CredentialStore under the account name and IMEI, and a blank mdsToken marks a
 * session that must log in again.
 */
package app.fourg

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor forces access through getInstance, so every caller shares the session,
 * maps and pending registration below.
 */
class FourGService private constructor(context: Context) {
    companion object {
        @Volatile private var instance: FourGService? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set. Only the application
         * context is kept, so the singleton does not hold a short-lived Context.
         */
        fun getInstance(context: Context): FourGService = instance ?: synchronized(this) {
            instance ?: FourGService(context.applicationContext).also { instance = it }
        }
    }

    private val api = FourGApi(context)
    private val accountStore = CredentialStore(context)
    private val bindingStore = DeviceStore(context)
    /**
     * `modified` records that the default device password was already changed, so a retried
     * completeRegistrationAfterLogin skips that step and only repeats the device login.
     */
    data class RegistrationSync(val phone: String, val imei: String, val devicePassword: String, var modified: Boolean = false)
    var account: FourGSession? = null
        /**
         * Renames the generated getter so it does not clash on the JVM with the explicit
         * getAccount() below; savedPhone does the same.
         */
        @JvmName("accountValue") get
        private set

    fun getAccount(): FourGSession? = account
    /**
     * Plaintext account password held for silent re-login; blank means no in-memory credential.
     */
    private var password = ""
    /**
     * Both maps are keyed by IMEI and are cleared when a different account logs in.
     */
    private val passwords = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<String, FourGSession>()
    var devices: List<FourGBoundDevice> = emptyList()
        private set
    private var pendingRegistration: RegistrationSync? = null

    val savedPhone: String
        @JvmName("savedPhoneValue") get() = accountStore.accountName

    fun getSavedPhone(): String = savedPhone

    suspend fun sendVerificationCode(phone: String) {
        api.sendVerifyCode(phone)
    }
    /**
     * Does nothing without an account. Only a 403 blanks the token, and the error is still
     * rethrown to the caller.
     */
    suspend fun refreshAccountSession() {
        account?.let {
            try {
                api.refreshMds(it.mdsToken)
            } catch (error: DeviceException) {
                // An expired token is dropped so the next call logs in again
                if (error.code == 403) account = it.copy(mdsToken = "")
                throw error
            }
        }
    }

    /**
     * On 403 the device session is dropped and logged in again with the password from memory or
     * the store. If none is found, the original error is rethrown. This path skips requireBound.
     */
    suspend fun refreshDeviceSession(imei: String) {
        val session = accounts[imei] ?: return
        try {
            api.refreshMds(session.mdsToken)
        } catch (error: DeviceException) {
            if (error.code != 403) throw error
            accounts.remove(imei)
            val saved = passwords[imei] ?: accountStore.getDevicePassword(account?.displayName.orEmpty(), imei)
            if (saved.isNullOrBlank()) throw error
            loginDeviceAfterAuthorization(imei, saved)
        }
    }

    /**
     * Does not log in. The pending record is consumed by completeRegistrationAfterLogin once the
     * same phone has logged in as an account.
     */
    suspend fun register(phone: String, password: String, imei: String, code: String, devicePassword: String = password) {
        api.requestByName("DeviceNumberRegisterAccount", mapOf("macid" to imei, "password" to password, "telNumber" to phone, "verification" to code))
        pendingRegistration = RegistrationSync(phone, imei, devicePassword)
    }
    suspend fun verifyAndResetPassword(phone: String, code: String, newPassword: String) {
        api.requestByName("GpsVerifyingPassword", mapOf("telNumber" to phone, "verification" to code, "newPassword" to newPassword))
    }
    /**
     * A session with a token is returned as is, and one with a blank token logs in with the
     * in-memory password. Otherwise the stored credentials are tried, and null means nothing
     * usable is saved.
     */
    suspend fun restoreAccount(): FourGSession? {
        account?.let {
            if (it.mdsToken.isNotBlank()) return it
            if (password.isNotBlank()) return loginAccount(it.displayName, password)
        }
        val saved = accountStore.accountName; val savedPassword = accountStore.accountPassword
        return if (saved.isBlank() || savedPassword.isNullOrBlank()) null else loginAccount(saved, savedPassword)
    }
    fun clearSession() {
        // Wipes the stored credentials as well as memory, including any unfinished registration.
        accountStore.clear(); account = null; password = ""; devices = emptyList(); passwords.clear(); accounts.clear(); pendingRegistration = null
    }
    suspend fun refreshDevices(): List<FourGBoundDevice> {
        val session = ensureAccount()
        suspend fun request(current: FourGSession) = api.requestByName("getDeviceList", mapOf("mds" to current.mdsToken))
        // A 403 retries once after logging in with the in-memory password; a second failure
        // propagates.
        val result = try {
            request(session)
        } catch (error: DeviceException) {
            if (error.code != 403 || password.isBlank()) throw error
            request(loginAccount(session.displayName, password))
        }
        val rows = result.optJSONArray("rows") ?: throw DeviceException("设备列表加载失败，请重试")
        // Rows without a macid are dropped. For example, [{macid:"A",objectid:"u1"},{macid:""}]
        // yields only device A, with uuid "u1".
        devices = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map { FourGBoundDevice(it.optString("macid"), it.optString("objectid"), it) }.filter { it.imei.isNotBlank() }
        return devices
    }
    /**
     * The reason "DeviceExist" counts as success. requireBound then confirms the device really
     * appears in the refreshed list.
     */
    suspend fun bind(imei: String) {
        val session = ensureAccount()
        try {
            api.requestByName("MoveDevice", mapOf("mds" to session.mdsToken, "id" to session.identityId, "macid" to imei))
        } catch (error: DeviceException) {
            if (error.reason != "DeviceExist") throw error
        }
        requireBound(imei)
    }
    suspend fun unbind(imei: String) {
        val session = ensureAccount()
        // The device is read from the cache before the server removes it, so its fullName can
        // still be saved to DeviceStore. An unknown IMEI saves an empty name.
        val device = devices.firstOrNull { it.imei == imei }
        api.requestByName("unbundlingDevice", mapOf("mds" to session.mdsToken, "login_id" to session.identityId, "macid" to imei))
        bindingStore.addDevice(imei, device?.raw?.optString("fullName").orEmpty())
        accounts.remove(imei)
        refreshDevices()
    }
    suspend fun getAccountDetails(): JSONObject {
        val session = ensureAccount()
        return unwrapData(api.requestByName("getEnterpriseByID", mapOf("mds" to session.mdsToken, "id" to session.identityId)), "账号信息加载失败")
    }
    /**
     * The fixed keys are added after `values`, so Map plus lets them override caller entries with
     * the same key. The final reload's result is discarded.
     */
    suspend fun updateAccount(values: Map<String, String>) {
        val session = reauthenticateAccount()
        val grade = getAccountDetails().optString("grade")
        if (grade.isBlank()) throw DeviceException("用户资料保存失败，请重新加载账号信息")
        api.requestByName("modifyEnterprise", values + mapOf("mds" to session.mdsToken, "id" to session.identityId, "loginName" to session.displayName, "grade" to grade))
        getAccountDetails()
    }
    suspend fun getDeviceDetails(imei: String): JSONObject {
        val session = ensureAccount()
        val device = requireBound(imei)
        if (device.uuid.isBlank()) throw DeviceException("设备资料加载失败，请刷新设备列表后重试")
        // The reply must echo the device's own uuid as user_id, otherwise it is rejected.
        return unwrapData(api.requestByName("loadUser", mapOf("mds" to session.mdsToken, "user_id" to device.uuid)), "设备资料加载失败").also {
            if (it.optString("user_id") != device.uuid) throw DeviceException("设备资料加载失败，请刷新设备列表后重试")
        }
    }
    /**
     * Checked before any network call, so blank input never reaches the server.
     */
    suspend fun updateDevice(imei: String, fullName: String, plateNumber: String, linkName: String, linkTel: String, sim: String) {
        if (fullName.isBlank() || plateNumber.isBlank()) throw DeviceException("设备名称和车牌号不能为空")
        val session = reauthenticateAccount()
        requireBound(imei)
        api.requestByName("SetGpsUserFullNameAndPlateNumber", mapOf("mds" to session.mdsToken, "macid" to imei, "fullName" to fullName, "plateNumber" to plateNumber, "LinkName" to linkName, "LinkTel" to linkTel, "sim" to sim))
        getDeviceDetails(imei)
        refreshDevices()
    }
    suspend fun authorizeRemote(imei: String) {
        requireBound(imei)
        // Password lookup order: in-memory device map, stored device password, then the account
        // password.
        val saved = passwords[imei] ?: accountStore.getDevicePassword(account?.displayName.orEmpty(), imei) ?: password
        if (saved.isBlank()) throw DeviceException("请输入设备登录密码")
        loginDevice(imei, saved)
    }
    /**
     * After the server change the token is blanked and a login follows. If that login fails,
     * ensureAccount later retries with the already-saved new password.
     */
    suspend fun changeAccountPassword(oldPassword: String, newPassword: String) {
        val session = reauthenticateAccount()
        api.requestByName("modifyEnterprisePwd", mapOf("mds" to session.mdsToken, "reg_olbpass" to oldPassword, "reg_pass" to newPassword, "ISMD5" to "0"))
        password = newPassword
        accountStore.saveAccount(session.displayName, newPassword)
        account = session.copy(mdsToken = "")
        loginAccount(session.displayName, newPassword)
    }
    suspend fun changeDevicePassword(imei: String, oldPassword: String, newPassword: String) {
        val session = reauthenticateAccount()
        requireBound(imei)
        api.requestByName("modifyUserPwd", mapOf("mds" to session.mdsToken, "macid" to imei, "oldPwd" to oldPassword, "pwd" to newPassword))
        passwords[imei] = newPassword
        accountStore.saveDevicePassword(session.displayName, imei, newPassword)
        accounts.remove(imei)
    }
    suspend fun resetAccountPassword(): String {
        val session = reauthenticateAccount()
        val result = api.requestByName("resetCustomerPWD", mapOf("mds" to session.mdsToken, "school_id" to session.identityId))
        // org.json's optString turns a JSON null into the text "null", so null is tested first.
        val next = if (result.isNull("Pwd")) "" else result.optString("Pwd")
        if (next.isBlank()) throw DeviceException("账号密码重置未完成，未获取到新密码")
        password = next
        accountStore.saveAccount(session.displayName, next)
        // Unlike changeAccountPassword there is no login here. The blank token makes the next
        // ensureAccount log in with the new password.
        account = session.copy(mdsToken = "")
        return next
    }
    suspend fun resetDevicePassword(imei: String): String {
        val session = reauthenticateAccount()
        val device = requireBound(imei)
        if (device.uuid.isBlank()) throw DeviceException("设备密码重置失败，请刷新设备列表后重试")
        val result = api.requestByName("resetUserPWD", mapOf("mds" to session.mdsToken, "user_id" to device.uuid))
        // Same null handling as above, but this reply uses the lowercase key "pwd".
        val next = if (result.isNull("pwd")) "" else result.optString("pwd")
        if (next.isBlank()) throw DeviceException("设备密码重置未完成，未获取到新密码")
        passwords[imei] = next
        accountStore.saveDevicePassword(session.displayName, imei, next)
        accounts.remove(imei)
        return next
    }
    suspend fun logout() {
        // The token is captured before clearSession wipes it. A failed server logout is ignored,
        // so local state is always cleared.
        val token = account?.mdsToken.orEmpty(); clearSession()
        token.takeIf { it.isNotBlank() }?.let { runCatching { api.requestByName("LoginOut", mapOf("mds" to it)) } }
    }
    suspend fun completeRegistrationAfterLogin() {
        // A mismatched phone returns early and keeps the record, so a later login as that phone
        // can finish it. The record is cleared only after the device login succeeds.
        val pending = pendingRegistration ?: return
        val session = ensureAccount()
        if (session.displayName != pending.phone) return
        if (!pending.modified) {
            // Newly registered devices start with the default password
            api.requestByName("modifyUserPwd", mapOf("mds" to session.mdsToken, "macid" to pending.imei, "oldPwd" to "123456", "pwd" to pending.devicePassword))
            pending.modified = true
            accountStore.saveDevicePassword(session.displayName, pending.imei, pending.devicePassword)
        }
        loginDeviceAfterAuthorization(pending.imei, pending.devicePassword)
        pendingRegistration = null
    }
    suspend fun deleteAccount() {
        val session = reauthenticateAccount()
        api.requestByName("deleteEnterprise", mapOf("mds" to session.mdsToken, "id" to session.identityId))
        clearSession()
    }
    fun buildSessionUrl(): String {
        // Only a missing account throws; a blank token is still put into the URL. `_r` makes each
        // built URL distinct.
        val token = account?.mdsToken ?: throw DeviceException("请先登录账号")
        return Uri.parse(CloudHost.rewrite("https://hc.gps-platform.example/CheTT/CheTThomeHC.aspx")).buildUpon()
            .appendQueryParameter("mds", token)
            .appendQueryParameter("canal", "CheTTHC")
            .appendQueryParameter("_r", System.currentTimeMillis().toString())
            .build().toString()
    }

    /**
     * Reloads the list on every call instead of trusting the cached `devices`.
     */
    suspend fun requireBound(imei: String): FourGBoundDevice {
        val device = refreshDevices().firstOrNull { it.imei == imei }
        return device ?: throw DeviceException("此设备未绑定到当前账号")
    }
    suspend fun ensureAccount(): FourGSession {
        val session = account ?: restoreAccount() ?: throw DeviceException("请先登录账号")
        // A session without a token logs in again with the in-memory password, or else fails with
        // a request to log in again.
        return if (session.mdsToken.isNotEmpty()) session else if (password.isNotEmpty()) loginAccount(session.displayName, password) else throw DeviceException("请重新登录账号")
    }
    private fun unwrapData(result: JSONObject, message: String): JSONObject {
        val data = result.opt("data")
        // For example, {"data":[{"a":1}]} yields {"a":1} and an empty array throws. Without an
        // object or array under "data", the whole reply is returned.
        return when (data) {
            is JSONObject -> data
            is JSONArray -> data.optJSONObject(0) ?: throw DeviceException(message)
            else -> result
        }
    }
    private suspend fun reauthenticateAccount(): FourGSession {
        val session = ensureAccount()
        // Prefers the in-memory password and falls back to the stored one.
        val saved = password.ifBlank { accountStore.accountPassword.orEmpty() }.ifBlank { throw DeviceException("请重新登录账号") }
        return loginAccount(session.displayName, saved)
    }
    suspend fun loginAccount(name: String, password: String): FourGSession {
        // parseAccount throws before any state changes, so a rejected login leaves the current
        // session untouched.
        val result = api.login(name, password, "ENTERPRISE"); val session = parseAccount(result, name, "ENTERPRISE")
        // Switching to a different name clears the stored credentials and the per-device caches
        // before the new ones are saved.
        if (accountStore.accountName.isNotBlank() && accountStore.accountName != name) accountStore.clear()
        if (account?.displayName != name) { passwords.clear(); accounts.clear(); devices = emptyList() }
        account = session; this.password = password; accountStore.saveAccount(name, password); return session
    }
    suspend fun loginDevice(imei: String, password: String): FourGSession { requireBound(imei); return loginDeviceAfterAuthorization(imei, password) }
    private suspend fun loginDeviceAfterAuthorization(imei: String, password: String): FourGSession {
        // Saves the device password under the current account name, or under an empty name if no
        // account is set.
        val session = parseAccount(api.login(imei, password, "USER"), imei, "USER"); accounts[imei] = session; passwords[imei] = password; accountStore.saveDevicePassword(account?.displayName.orEmpty(), imei, password); return session
    }
    private fun parseAccount(result: JSONObject, displayName: String, type: String): FourGSession {
        val mds = result.optString("mds"); val uuid = result.optString("id")
        // A login counts only when the reply carries a non-blank token and id, and its LoginType
        // matches the requested type.
        return if (mds.isNotBlank() && uuid.isNotBlank() && uuid != "00000000-0000-0000-0000-000000000000" && result.optString("LoginType") == type) FourGSession(displayName, uuid, mds) else throw DeviceException("登录失败，请重新登录")
    }
}
