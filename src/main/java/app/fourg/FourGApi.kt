/*
 * Sends GET requests with query parameters to a remote web service and turns the replies into
 * JSONObject results or DeviceException errors. The public calls build their parameter maps and go
 * through request, which runs on the IO dispatcher, calls raw, unwraps a nested JSON string and
 * checks a success flag. For each call, raw first asks chooseInternetNetwork for a route. That
 * step may leave a cellular network callback registered, and it is unregistered only when raw's
 * outer finally calls the route's release. toUserError maps low-level network exceptions to
 * DeviceException messages for the user.
 */
package app.fourg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.abs

class FourGApi(private val appContext: Context) {
    /**
     * When useDefaultConnection is true, raw opens the URL without binding to network. release
     * unregisters the cellular callback only for routes obtained through requestNetwork; for other
     * routes it does nothing.
     */
    data class InternetRoute(
        val network: Network,
        val useDefaultConnection: Boolean = false,
        val release: () -> Unit = {},
    )

    private val baseUrl = "http://openapi.18gps.net/GetDateServices.asmx/"

    /**
     * No "method" parameter is sent here, so request and raw log the call under the URL's last
     * path segment, loginSystem.
     */
    suspend fun login(name: String, password: String, type: String): JSONObject =
        request(baseUrl + "loginSystem", mapOf(
            "LoginName" to name, "LoginPassword" to password, "LoginType" to type,
            "language" to "cn", "ISMD5" to "0", "timeZone" to timeZoneOffset(),
            "apply" to "APP", "loginUrl" to "http://vipopenapi.18gps.net/"
        ))

    /**
     * Three method names are sent to their own endpoints, and every other name goes to baseUrl +
     * "GetDate".
     */
    suspend fun requestByName(name: String, parameters: Map<String, String> = emptyMap()): JSONObject {
        val url = when (name) {
            "DeviceNumberRegisterAccount" ->
                "https://vipapi.18gps.net/GetDateServices.asmx/GetDate"
            "GpsVerifyingPassword" ->
                "https://hc.18gps.net/GetDateServices.asmx/GetDate"
            "SetGpsUserFullNameAndPlateNumber" ->
                "https://www.18gps.net/DataService.ashx/GetDate"
            else -> baseUrl + "GetDate"
        }
        // The listed methods get 15 seconds for both the connect and read timeouts; all others get
        // 3 seconds.
        val networkTimeout = name in setOf(
            "DeviceNumberRegisterAccount",
            "GpsVerifyingPassword",
            "modifyUserPwd",
            "resetUserPWD",
            "modifyEnterprisePwd",
            "resetCustomerPWD",
        )
        // The "method" pair is added last, so it overrides any "method" key already in parameters.
        return request(
            url,
            parameters + ("method" to name),
            timeout = if (networkTimeout) 15_000 else 3_000,
        )
    }

    /**
     * Cancellations pass through unchanged so coroutine cancellation is not turned into a user
     * error. The order of the branches matters: UnknownHostException, SocketTimeoutException,
     * ConnectException and NoRouteToHostException are all IOException subclasses, so they must be
     * tested before the generic IOException branch. Any other exception is returned as is.
     */
    fun toUserError(error: Exception): Exception = when {
        error is DeviceException || error is CancellationException -> error
        error is UnknownHostException -> DeviceException("请检查手机网络后重试")
        error is SocketTimeoutException -> DeviceException("连接超时，请检查手机网络后重试")
        error is ConnectException ||
            error is NoRouteToHostException -> DeviceException("请检查手机网络后重试")
        error is IOException -> DeviceException("网络连接失败，请检查手机网络后重试")
        else -> error
    }

    /**
     * Candidates are tried in order: the process-bound network on API 23+ or else the active one,
     * if it passes isInternetCapable. Next comes a cellular request that waits up to 6 seconds.
     * Last, any internet-capable network is used, preferring cellular. If none qualifies, a
     * DeviceException is thrown.
     */
    suspend fun chooseInternetNetwork(manager: ConnectivityManager): InternetRoute {
        val bound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.boundNetworkForProcess else null
        val current = bound ?: manager.activeNetwork
        if (current != null && manager.getNetworkCapabilities(current)?.isInternetCapable() == true) {
            return InternetRoute(network = current, useDefaultConnection = true)
        }
        // Only the first network whose capabilities pass isInternetCapable completes deferred.
        // onUnavailable completes it with null so the wait can end before the timeout.
        val deferred = CompletableDeferred<Network?>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            fun handleCapabilities(network: Network, capabilities: NetworkCapabilities?) {
                if (capabilities?.isInternetCapable() == true && !deferred.isCompleted) {
                    deferred.complete(network)
                }
            }

            override fun onAvailable(network: Network) {
                handleCapabilities(network, manager.getNetworkCapabilities(network))
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                handleCapabilities(network, networkCapabilities)
            }

            override fun onUnavailable() {
                if (!deferred.isCompleted) deferred.complete(null)
            }
        }
        fun release() {
            // runCatching absorbs the IllegalArgumentException that unregisterNetworkCallback
            // throws when the callback is not registered, for example after requestNetwork itself
            // failed.
            runCatching { manager.unregisterNetworkCallback(callback) }
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The callback stays registered only while a cellular network is handed out.
        var keepRequest = false
        // On a timeout, withTimeoutOrNull returns null, so keepRequest stays false and finally
        // unregisters the callback. Outer cancellation is rethrown, but finally still releases the
        // callback. Other failures are logged and treated as having no cellular network.
        val cellular = try {
            manager.requestNetwork(request, callback)
            withTimeoutOrNull(6_000) { deferred.await() }.also { keepRequest = it != null }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("FourGApi", "cellular request failed type=${error.javaClass.simpleName}")
            null
        } finally {
            if (!keepRequest) release()
        }
        if (cellular != null) {
            // The route carries release so raw can drop the network request after the HTTP
            // exchange finishes.
            return InternetRoute(network = cellular) { release() }
        }
        val networks = manager.internetNetworks()
        // Among networks that pass isInternetCapable, a cellular one wins; otherwise the first in
        // allNetworks order is used.
        val fallback = networks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR,
            ) == true
        } ?: networks.firstOrNull()
        return fallback?.let { InternetRoute(network = it) }
            ?: throw DeviceException("当前无法访问互联网，请连接可上网的 Wi-Fi 或开启移动数据后重试")
    }

    /**
     * On API 23+, any transport counts once it is validated. Below that, only cellular networks
     * with INTERNET qualify, so Wi-Fi is never chosen there.
     */
    private fun NetworkCapabilities.isInternetCapable(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    private fun ConnectivityManager.internetNetworks(): List<Network> = allNetworks.filter {
        getNetworkCapabilities(it)?.isInternetCapable() == true
    }

    suspend fun raw(path: String, parameters: Map<String, String>, timeout: Int): String {
        // The path goes through CloudHost.rewrite, and parameters are appended in sorted key
        // order, so {b=2, a=1} gives "?a=1&b=2".
        val url = URL(Uri.parse(CloudHost.rewrite(path)).buildUpon().apply {
            parameters.toSortedMap().forEach { (key, value) -> appendQueryParameter(key, value) }
        }.build().toString())
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The method name is used only for logging and error messages. When parameters has no
        // "method" key, it falls back to the URL's last path segment.
        val method = parameters["method"] ?: url.path.substringAfterLast('/')
        if (method == "resetCustomerPWD" || method == "resetUserPWD") {
            Log.i("FourGApi", "$method requestUrl GET ${url.protocol}://${url.host}${url.path}")
        }
        val route = chooseInternetNetwork(manager)
        Log.d("FourGApi", "$method start host=${url.host} route=${if (route.useDefaultConnection) "system-default" else "cellular-network"} network=${route.network} default=${manager.activeNetwork} bound=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.boundNetworkForProcess else null}")
        // The outer try/finally releases the route even when opening, connecting or reading fails.
        try {
            // URL.openConnection follows the process default or bound network.
            // Network.openConnection binds the socket to the chosen network.
            val connection = try {
                (if (route.useDefaultConnection) url.openConnection() else route.network.openConnection(url)) as HttpURLConnection
            } catch (error: Exception) {
                Log.e("FourGApi", "$method open failed host=${url.host} route=${if (route.useDefaultConnection) "system-default" else "cellular-network"} type=${error.javaClass.simpleName} message=${error.message}")
                throw toUserError(error)
            }
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.useCaches = false
            return try {
                try {
                    val code = connection.responseCode
                    // For non-2xx codes the error stream is read so its length can be logged.
                    // getErrorStream may return null, and orEmpty then yields an empty body.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    Log.d("FourGApi", "$method HTTP $code bytes=${body.length} route=${if (route.useDefaultConnection) "system-default" else "cellular-network"}")
                    if (code !in 200..299) throw DeviceException(ErrorMessages.operationFailureMessage(method), code)
                    body
                } catch (error: Exception) {
                    Log.e("FourGApi", "$method failed host=${url.host} route=${if (route.useDefaultConnection) "system-default" else "cellular-network"} type=${error.javaClass.simpleName} message=${error.message}")
                    throw toUserError(error)
                }
            } finally {
                connection.disconnect()
            }
        } finally {
            route.release()
        }
    }

    suspend fun request(path: String, parameters: Map<String, String>, timeout: Int = 3_000, allowEmptyResponse: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        val method = parameters["method"] ?: android.net.Uri.parse(path).lastPathSegment.orEmpty()
        try {
            val body = raw(path, parameters, timeout)
            // A blank body is accepted only with allowEmptyResponse. Otherwise JSONObject("")
            // throws, and the generic catch turns that into operationFailureMessage.
            if (body.isBlank() && allowEmptyResponse) return@withContext JSONObject()
            var result = JSONObject(body)
            (result.opt("d") as? String)?.trim()?.takeIf { it.startsWith("{") }?.let { result = JSONObject(it) }
            // A missing or null success value gives null, which is treated as success because only
            // false throws. For strings, "true" (any case) and "1" count as true, so "yes" or "0"
            // count as false.
            val success = when (val value = result.opt("success")) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> null
            }
            // errorCode is -1 when it is absent or not numeric. The message falls back to msg when
            // errorDescribe is blank.
            val code = result.optInt("errorCode", -1)
            val errorDescribe = result.stringField("errorDescribe")
            val message = errorDescribe.ifBlank { result.stringField("msg") }
            // Only presence flags are logged for the description and the Pwd and pwd fields, not
            // their values.
            Log.d("FourGApi", "$method result success=$success errorCodePresent=${!result.isNull("errorCode")} code=$code status=${result.optInt("status", -1)} descriptionPresent=${message.isNotBlank()} accountPasswordPresent=${result.stringField("Pwd").isNotBlank()} devicePasswordPresent=${result.stringField("pwd").isNotBlank()}")
            if (success == false) {
                val status = result.optInt("status", -1)
                throw DeviceException(
                    ErrorMessages.buildErrorMessage(method, code, errorDescribe, message, status),
                    code,
                    errorDescribe,
                )
            }
            result
        } catch (error: DeviceException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("FourGApi", "$method response failed type=${error.javaClass.simpleName}")
            throw DeviceException(ErrorMessages.operationFailureMessage(method))
        }
    }

    suspend fun refreshMds(current: String) {
        withContext(Dispatchers.IO) {
            // This call bypasses request, so no JSON parsing or success check applies. Only a
            // blank body counts as success.
            val body = raw("http://openapi.18gps.net/Command.aspx", mapOf("method" to "RefreshMds", "mds" to current), 3_000)
            // The match on "logout.aspx" ignores case and raises the 403 session error. Any other
            // non-blank body falls through to the next check.
            if (body.contains("logout.aspx", true)) throw DeviceException("登录已失效", 403)
            // Any non-empty body counts as an unexpected session response.
            if (!body.isBlank()) throw DeviceException("会话响应格式异常")
        }
    }

    /**
     * The isNull check matters because optString returns "null" for a JSON null. Missing or null
     * fields give "", and " abc " gives "abc".
     */
    private fun org.json.JSONObject.stringField(name: String): String =
        if (isNull(name)) "" else optString(name).trim()

    /**
     * A 10-second timeout is used, and a blank reply yields an empty JSONObject instead of an
     * error.
     */
    suspend fun sendVerifyCode(phone: String): JSONObject =
        request(
            "https://hc.18gps.net//GetDateServices.asmx/GetDate",
            mapOf(
                "applyId" to "YOUR_APPLY_ID",
                "method" to "GPSSendVerifyMessage",
                "telNumber" to phone,
            ),
            timeout = 10_000,
            allowEmptyResponse = true,
        )

    private fun timeZoneOffset(): String {
        // The offset includes any daylight saving in effect at the current moment, truncated to
        // whole minutes.
        val minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        val sign = if (minutes < 0) "-" else "+"
        val absolute = abs(minutes)
        val rest = absolute % 60
        // Whole hours drop the minutes: +480 minutes gives "+08" and 0 gives "+00", while -210
        // gives "-03:30". Locale.US keeps ASCII digits.
        return if (rest == 0) String.format(Locale.US, "%s%02d", sign, absolute / 60)
        else String.format(Locale.US, "%s%02d:%02d", sign, absolute / 60, rest)
    }
}
