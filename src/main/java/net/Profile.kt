/*
 * Wraps the account server's REST endpoints for sign-in, registration, email verification codes,
 * password and name changes, support messages, banners and account removal. Each call builds an
 * OkHttp request against host, passes it to the shared client with a converter, and awaits the
 * result through safeAwait, which turns any thrown exception into the converter's null result.
 * MapParser flattens JSON replies into string maps. Each method then maps the server's message or
 * status text onto a STATUS_ constant, falling back to STATUS_FAILED for anything unrecognised.
 * Token calls take the bearer token as a parameter, and getUserToken reads a stored one from
 * preferences.
 */
package net

import android.content.Context
import app.api.HttpClient2
import kotlinx.coroutines.Deferred as HttpCall
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

class Profile {

    private val client = HttpClient2(false)
    /** The account server; the system property dashcam.account.host points it elsewhere (e.g. the stand-in). */
    private val host = System.getProperty("dashcam.account.host", "https://api.shhc-yh.com")
    /**
     * One stateless parser instance serves every map-returning call and also supplies the fallback
     * value in safeAwait.
     */
    private val mapParser = MapParser()

    /**
     * Returns STATUS_SUCCESS with the token and display name only when the reply contains
     * access_token; otherwise the UserInfo is null and error_description chooses the failure code.
     */
    suspend fun signIn(email: String, password: String): Pair<Int, UserInfo?> {
        // form values are encoded so that '&', '=' and '+' survive
        val data = "username=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&grant_type=password"
        val body = data.toRequestBody("application/x-www-form-urlencoded".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .url("$host/api/login/token?verify_type=1").build(), mapParser)
        // A null map means the request threw or no body arrived, so there is no error text to
        // inspect.
        val resultMap = safeAwait(call)
        if(resultMap == null) {
            return Pair(STATUS_FAILED, null)
        }
        if(resultMap.containsKey("access_token")) {
            // Missing keys fall back to an empty string rather than failing the sign-in.
            val token = resultMap["access_token"]?:""
            val name = resultMap["displayname"]?: ""
            return Pair(STATUS_SUCCESS, UserInfo(token, name))
        }
        // Only two exact description strings are told apart; any other text, or a missing key,
        // gives STATUS_FAILED.
        val failCode = when(resultMap["error_description"]) {
            "用户不存在" -> STATUS_USER_NOT_FOUND
            "用户名或密码错误" -> STATUS_WRONG_PASSWORD
            else -> STATUS_FAILED
        }
        return Pair(failCode, null)
    }

    /**
     * One client serves every method of this instance, so the cancel request is not limited to
     * sign-in.
     */
    fun clearSession() {
        client.cancelAll()
    }


    /**
     * Any Exception thrown by await is caught and replaced by mapParser.convert(null), which is
     * null, so network errors and body-less replies reach callers as the same null.
     */
    private suspend fun safeAwait(call: HttpCall<Map<String, String>?>): Map<String, String>? {
        var resultMap : Map<String, String>?
        try {
            resultMap = call.await()
        } catch (_: Exception) {
            resultMap = mapParser.convert(null)
        }
        return resultMap
    }

    suspend fun register(email: String, password: String, name: String, vCode: String): Int {
        val json = JSONObject()
        json.put("email", email)
        json.put("password", password)
        json.put("userName", name)
        json.put("code", vCode)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .url("$host/api/account/email/register").build(), mapParser)

        // The elvis return maps a failed call straight to STATUS_FAILED. An empty or unparsable
        // body still yields a map, and its missing message also ends in STATUS_FAILED.
        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            else -> STATUS_FAILED
        }
    }

    /**
     * type is 2 for a password-reset code and 1 otherwise.
     */
    suspend fun getEmailVCode(email: String, name: String, resetPws: Boolean = false): Int {
        val json = JSONObject()
        json.put("email", email)
        json.put("userName", name)
        json.put("type", if(resetPws) 2 else 1)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .url("$host/api/commons/email/vcode").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val code =  resultMap["status"]?:""
        val status = resultMap["message"]
        // Success needs an empty or absent status together with any message. For example, a reply
        // with only message "sent" gives STATUS_SUCCESS, while status "4003" with any message
        // gives STATUS_USER_NOT_FOUND, because the status check runs before the message check.
        return if(code.isEmpty() && status != null) {
            STATUS_SUCCESS
        } else when {
            code == "4003" -> STATUS_USER_NOT_FOUND
            status == "email already exists" -> STATUS_EMAIL_EXISTS
            else -> STATUS_FAILED
        }
    }

    /**
     * Any exception from the request becomes an empty list, so callers cannot tell an error from
     * having no banners.
     */
    suspend fun getBannerList() : List<Pair<String, String>>  {
        val parser = ListParser()
        return try {
            client.getAsync("$host/api/banner/list", query = null, converter = parser).await()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Uses the same body and status mapping as contactSupportAuth, but without an Authorization
     * header and on the noauth path.
     */
    suspend fun contactSupport(title: String, consult: String, email: String) : Int {
        val json = JSONObject()
        json.put("title", title)
        json.put("consult", consult)
        json.put("email", email)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .url("$host/api/feedback/noauth/consult").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            else -> STATUS_FAILED
        }
    }

    suspend fun contactSupportAuth(token: String, title: String, consult: String, email: String) : Int {
        val json = JSONObject()
        json.put("title", title)
        json.put("consult", consult)
        json.put("email", email)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .header("Authorization", "Bearer $token")
            .url("$host/api/feedback/consult").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            else -> STATUS_FAILED
        }
    }

    /**
     * Unlike the other token calls, this one also maps the old-password failure message to
     * STATUS_WRONG_PASSWORD.
     */
    suspend fun changePwsWithToken(token: String, password: String, oldPassword: String) : Int {
        val json = JSONObject()
        json.put("password", password)
        json.put("oldpassword", oldPassword)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .header("Authorization", "Bearer $token")
            .url("$host/api/account/updatepassword").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "用户不存在" -> STATUS_USER_NOT_FOUND
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            "Old password verify failed" -> STATUS_WRONG_PASSWORD
            else -> STATUS_FAILED
        }
    }


    /**
     * Resets the password without a token, proving ownership with a verification code sent as
     * vcode instead of the old password.
     */
    suspend fun changePws(email: String, password: String, vCode: String) : Int {
        val json = JSONObject()
        json.put("email", email)
        json.put("password", password)
        json.put("vcode", vCode)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .url("$host/api/account/forgetpassword/email").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "用户不存在" -> STATUS_USER_NOT_FOUND
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            else -> STATUS_FAILED
        }
    }

    /**
     * Sends the new name under displayname, the same key signIn reads the name from.
     */
    suspend fun changeNameWithToken(token: String, name: String) : Int {
        val json = JSONObject()
        json.put("displayname", name)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .header("Authorization", "Bearer $token")
            .url("$host/api/account/edit/nickname").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return when(status) {
            "用户不存在" -> STATUS_USER_NOT_FOUND
            "验证码错误" -> STATUS_CODE_ERROR
            "Success" -> STATUS_SUCCESS
            else -> STATUS_FAILED
        }
    }

    /**
     * Posts an empty JSON body. Only the exact message Success counts as success; every other
     * outcome is STATUS_FAILED.
     */
    suspend fun accountDeletion(token: String) : Int {
        val body = "".toRequestBody("application/json".toMediaType())
        val call = client.enqueueRequest(Request.Builder()
            .post(body)
            .header("Authorization", "Bearer $token")
            .url("$host/api/account/logoff").build(), mapParser)

        val resultMap = safeAwait(call)?:return STATUS_FAILED
        val status = resultMap["message"]
        return if(status == "Success") STATUS_SUCCESS else STATUS_FAILED
    }

    /**
     * Reads a JSON array of objects into (fileUrl, remark) pairs, keeping the array order.
     */
    class ListParser: HttpClient2.ResponseConverter<List<Pair<String, String>>> {

        override fun convert(content: String?): List<Pair<String, String>> {
            if(content == null) {
                return emptyList()
            }
            return try {
                val array = JSONArray(content)
                val list = ArrayList<Pair<String, String>>()
                for(i in 0 until  array.length()) {
                    // Elements that are not objects are skipped, and missing fields become empty
                    // strings through optString.
                    val json = array.optJSONObject(i)
                    if(json != null) {
                        list.add(Pair(json.optString("fileUrl"), json.optString("remark")))
                    }
                }
                list
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Flattens a reply body into a string map for the status checks above. Null means no body at
     * all, which is distinct from an empty map.
     */
    class MapParser: HttpClient2.ResponseConverter<Map<String, String>?> {

        override fun convert(content: String?): Map<String, String>? {
            println("=============content length:${content?.length}")
            if(content == null) {
                return null // 错误归错误
            }
            if(content.isEmpty()) {
                return emptyMap()
            }
            // A bare quoted body such as "ok" becomes the single entry value=ok without the
            // quotes, so callers looking up message find nothing and fail.
            if(content.startsWith("\"") &&
                content.endsWith("\"")) {
                val s = content.substring(1, content.length -1)
                return mapOf("value" to s)
            }
            try {
                val json = JSONObject(content)
                // LinkedHashMap keeps the server's key order, and nested objects or arrays are
                // stored as their JSON text via optString.
                val map = LinkedHashMap<String, String>()
                val beginKeys = json.keys()
                while(beginKeys.hasNext()) {
                    val key = beginKeys.next()
                    val value = json.optString(key)
                    map[key] = value
                }
                return map
            } catch (_: Exception) {
                return emptyMap()
            }
        }
    }

    companion object {
        /**
         * Result codes shared by the Int-returning methods and the first element of signIn's pair;
         * each value is a distinct int.
         */
        const val STATUS_SUCCESS = 1
        const val STATUS_FAILED = 2
        const val STATUS_CODE_ERROR = 3
        const val STATUS_EMAIL_EXISTS = 4
        const val STATUS_USER_NOT_FOUND = 5
        const val STATUS_WRONG_PASSWORD = 6

        /**
         * Reads user_token from the private user_info preferences and returns an empty string when
         * none is stored, never null.
         */
        fun getUserToken(context: Context): String {
            val sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
            return sp.getString("user_token", "")?:""
        }
    }

}
