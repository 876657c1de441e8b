/*
 * Wraps the app's HTTP calls and a shell ping in suspend functions that return ApiResult values,
 * sharing one HttpClient and one process-wide AppService from the companion's lazy singleton. Each
 * request method builds a body, either a JSONObject string or a form map, and passes it with a
 * converter that turns the response text into a String or a bean. Account and connectivity calls
 * clear the WifiStatusObserver binding on the Main dispatcher before the request and rebind the
 * last network after it. Several device and firmware checks catch exceptions and null data and
 * return an ApiResult built with -1 instead. Endpoint URLs are companion getters that read JVM
 * system properties on each access.
 */
package net

import app.api.ApiResult
import app.api.HttpClient
import app.camera.CameraHost
import app.core.AppSettings
import app.dvr.JsonUtils
import com.drameria.common.net.wifi.WifiStatusObserver
import com.renvofen.shhcdvcam.bean.CheckFwResult
import com.renvofen.shhcdvcam.bean.CheckFwResultWrapper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class AppService {
    /**
     * Because callers reach this class through the companion singleton, every request shares this
     * one client.
     */
    private val httpClient = HttpClient()

    /**
     * Runs the platform ping binary as a child process and returns true only when it exits with
     * code 0; the call blocks the calling thread until the process ends.
     */
    suspend fun pingHost(ipAddress: String): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        try {
            // ping 命令，-c 参数表示发送 4 个 ping 包
            val pingCommand = arrayOf("/system/bin/ping", "-c", "4", ipAddress)

            // 创建进程执行 ping 命令
            val process = Runtime.getRuntime().exec(pingCommand)

            // 获取进程的输出流
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = StringBuilder()

            // Standard output is read to end-of-stream before waitFor, so the child cannot stall
            // on a full output pipe while this thread waits for it to exit.
            while (true) {
                val line = reader.readLine() ?: break
                output.append(line).append("\n")
            }

            // 等待进程执行完毕
            val exitCode = process.waitFor()

            if (exitCode == 0) {
                println("Ping successful:\n$output")
                deferred.complete(true)
            } else {
                println("Ping failed with error code: $exitCode")
                deferred.complete(false)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            deferred.complete(false)
        } catch (e: InterruptedException) {
            e.printStackTrace()
            deferred.complete(false)
        }

        // Every path that does not throw completes the deferred first, so this await returns at
        // once.
        return deferred.await()
    }

    /**
     * 注销账号
     */
    suspend fun cancellationOfAccounts(): ApiResult<String> {
        // The binding is cleared on the Main dispatcher before the token request and restored
        // after it has been awaited, so the request runs between the two calls.
        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.clearBinding()
        }
        val result = httpClient.postFormWithToken(
            url = USER_CANCELLATION_URL,
            map = HashMap(),
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        ).await()

        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.rebindLastNetwork()
        }

        return result
    }

    /**
     * Posts to a fixed device address through CameraHost.of and returns a result built with -1 and
     * an empty string when the post throws or yields no data.
     */
    suspend fun checkDDPai(): ApiResult<String> {
        val result: ApiResult<String>? = try {
            httpClient.postAsync(
                url = "http://${CameraHost.of("193.168.0.1")}:80/vcam/cmd.cgi?cmd=API_RequestSessionID",
                map = HashMap(),
                converter = HttpClient.StringConverter()
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(-1, dataValue = "")
        }

        // The safe call covers both a null result and a null dataValue in one test.
        if (result?.dataValue == null) {
            return ApiResult(-1, dataValue = "")
        }
        return result
    }

    /**
     * 检查新版本
     */
    suspend fun checkFwVersion(product: String): ApiResult<CheckFwResult> {
        println("drxartsafytdfayud  11.0")
        val result: ApiResult<CheckFwResult>? = try {
            // The base URL ends in "?" and the query is passed separately, e.g. product "A1" gives
            // the second argument "mode=A1".
            httpClient.getAsync(
                "$CHECK_FW_URL?",
                "mode=" + product,
                converter = BeanConverter(CheckFwResult::class.java)
            ).await()
        } catch (e: Exception) {
            println("drxartsafytdfayud  11.1 " + e)
            e.printStackTrace()
            // A thrown exception and missing data both produce a result built with -1 and an empty
            // CheckFwResult, so callers get a non-null dataValue either way.
            ApiResult(-1, dataValue = CheckFwResult())
        }

        if (result?.dataValue == null) {
            return ApiResult(-1, dataValue = CheckFwResult())
        }

        return result
    }

    /**
     * 检查新版本
     */
    suspend fun checkFwVersion2(product: String): ApiResult<CheckFwResultWrapper> {
        // Same query as checkFwVersion, but sent through getTestAsync and parsed into
        // CheckFwResultWrapper.
        val result: ApiResult<CheckFwResultWrapper>? = try {
            httpClient.getTestAsync(
                "$CHECK_FW_URL?",
                "mode=" + product,
                converter = BeanConverter(CheckFwResultWrapper::class.java)
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(-1, dataValue = CheckFwResultWrapper())
        }

        if (result?.dataValue == null) {
            return ApiResult(-1, dataValue = CheckFwResultWrapper())
        }

        return result
    }

    /**
     * Has no try/catch, so any exception from the post or the await reaches the caller.
     */
    suspend fun getUploadToken(mid: String): ApiResult<UploadToken> {
        val jsonObj = JSONObject()
        jsonObj.put("mid", mid)
        jsonObj.put("key", "Tag.log")
        jsonObj.put("fileType", 4)
        jsonObj.put("resolution", 0)
        val jsonStr = jsonObj.toString()
        return httpClient.postJson(
            url = UPLOAD_TOKEN,
            jsonString = jsonStr,
            converter = BeanConverter(UploadToken::class.java)
        )
            .await()
    }

    /**
     * 意见反馈
     */
    suspend fun submitFeedback(
        description: String,
        phoneNumber: String,
        email: String
    ): ApiResult<String> {
        // A null token selects the unauthenticated feedback endpoint; any non-null token, even an
        // empty one, selects the logged-in endpoint.
        val url = if (AppSettings.instance.token == null) {
            NOAUTH_CONSULT_URL
        } else
            REPLY_CONSULT_URL
        val params = HashMap<String, String>()
        params.put("phoneNumber", phoneNumber)
        params.put("phoneSystem", "1")
        // The title joins phone number and email with no separator and then adds the current epoch
        // millis, e.g. "p", "e" at 1000 gives "pe-1000".
        params.put("title", phoneNumber + email + "-" + System.currentTimeMillis())
        params.put("consult", description)
        params.put("email", email)
        // The literal text "uuid" is sent as the value here.
        params.put("uuid", "uuid")
        params.put("terminalType", "1")
        return httpClient.postFormWithToken(
            url = url,
            map = params,
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 获取车型品牌列表
     * @param page 页码
     * @param pageSize 每页数量
     */
    suspend fun getCarBrandList(page: Int, pageSize: Int): ApiResult<String> {
        // For page 1 and pageSize 20 the body is {"page":1,"pageSize":20}.
        val jsonObj = JSONObject()
        jsonObj.put("page", page)
        jsonObj.put("pageSize", pageSize)
        val jsonStr = jsonObj.toString()
        return httpClient.postJsonWithToken(
            url = CAR_BRAND_LIST_URL,
            jsonString = jsonStr,
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 获取车型列表
     * @param carBrandId 车型品牌id
     * @param page 页码
     * @param pageSize 每页数量
     */
    suspend fun getCarTypeList(carBrandId: Int, page: Int, pageSize: Int): ApiResult<String> {
        // Same paging body as getCarBrandList with the brand id added.
        val jsonObj = JSONObject()
        jsonObj.put("carBrandId", carBrandId)
        jsonObj.put("page", page)
        jsonObj.put("pageSize", pageSize)
        val jsonStr = jsonObj.toString()
        return httpClient.postJsonWithToken(
            url = CAR_TYPE_LIST_URL,
            jsonString = jsonStr,
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 获取公告
     */
    suspend fun getNoticeList(): ApiResult<String> {
        // Sends an empty form map, so the token is the only thing that varies between calls.
        return httpClient.postFormWithToken(
            url = NOTICE_LIST_URL,
            map = HashMap(),
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        ).await()
    }

    /**
     * 获取轮播图
     */
    suspend fun getSlideshowList(): ApiResult<String> {
        return httpClient.postFormWithToken(
            url = SLIDESHOW_LIST_URL,
            map = HashMap(),
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 验证码登录
     * @param code
     * @param username
     */
    suspend fun login(code: String, username: String): ApiResult<String> {
        // No token argument is passed here, unlike the list calls, so the token sent is whatever
        // postJsonWithToken uses by default.
        val jsonObj = JSONObject()
        jsonObj.put("code", code)
        jsonObj.put("username", username)
        val jsonStr = jsonObj.toString()
        return httpClient.postJsonWithToken(
            url = LOGIN_URL,
            jsonString = jsonStr,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 退出登录
     */
    suspend fun logout(): ApiResult<String> {
        // Same clear, request, rebind order as cancellationOfAccounts, against the logout
        // endpoint.
        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.clearBinding()
        }
        val result = httpClient.postFormWithToken(
            url = USER_LOGOUT_URL,
            map = HashMap(),
            token = AppSettings.instance.token,
            converter = HttpClient.StringConverter()
        ).await()

        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.rebindLastNetwork()
        }

        return result
    }

    /**
     * 发送验证码
     */
    suspend fun sendVerificationCode(
        relationId: String?,
        type: Int,
        username: String
    ): ApiResult<String> {
        val jsonObj = JSONObject()
        try {
            // A null relationId leaves the key out of the body entirely rather than sending a JSON
            // null.
            if (relationId != null) {
                jsonObj.put("relationId", relationId)
            }
            jsonObj.put("type", type)
            jsonObj.put("username", username)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val jsonStr = jsonObj.toString()
        return httpClient.postJsonWithToken(
            url = USER_CODE_URL,
            jsonString = jsonStr,
            converter = HttpClient.StringConverter()
        )
            .await()
    }

    /**
     * 微信注册
     * @param unionid
     * @param nickname
     * @param sex
     * @param province
     * @param city
     * @param country
     * @param headimgurl
     */
    suspend fun wxLogin(
        unionid: String,
        nickname: String,
        sex: String,
        province: String,
        city: String,
        country: String,
        headimgurl: String
    ): ApiResult<String> {
        // nickname is written to both displayname and loginname, and headimgurl becomes avatar.
        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.clearBinding()
        }
        val jsonObj = JSONObject()
        // 使用请求参数
        jsonObj.put("displayname", nickname)
        jsonObj.put("loginname", nickname)
        jsonObj.put("source", "wechat")
        jsonObj.put("avatar", headimgurl)
        val jsonStr = jsonObj.toString()
        val result = httpClient.postJsonWithToken(
            url = WX_LOGIN_URL,
            jsonString = jsonStr,
            converter = HttpClient.StringConverter()
        )
            .await()

        withContext(Dispatchers.Main) {
            WifiStatusObserver.instance.rebindLastNetwork()
        }
        return result
    }

    /**
     * Parses the raw response text with org.json, so text that is not a JSON object makes convert
     * throw.
     */
    class JsonObjectConverter : HttpClient.Converter<JSONObject> {
        override fun convert(content: String?): JSONObject = JSONObject(content)
    }

    /**
     * Deserializes the response into beanClass through JsonUtils.
     */
    class BeanConverter<T>(private val beanClass: Class<T>) : HttpClient.Converter<T> {
        override fun convert(content: String?): T {
            return try {
                JsonUtils.fromJson(content, beanClass)
            } catch (e: Exception) {
                // 解析失败时返回默认实例
                beanClass.newInstance()
            }
        }
    }

    // 测试外网连通性
    suspend fun testNet(isTestCurrentWifi: Boolean = false) : ApiResult<String> {
        // When isTestCurrentWifi is false, the binding is cleared before the request and rebound
        // after it; when true, neither call is made and the request goes out over the current
        // binding.
        if (!isTestCurrentWifi) {
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.clearBinding()
            }
        }

        val result = httpClient.getTestAsync(
            url = TEST_NET_URL,
            converter = HttpClient.StringConverter()
        ).await()

        if (!isTestCurrentWifi) {
            withContext(Dispatchers.Main) {
                WifiStatusObserver.instance.rebindLastNetwork()
            }
        }

        return result
    }

    // 测试外网连通性，失败时返回错误结果
    suspend fun testNet2(): ApiResult<String> {
        println("drxartsafytdfayud  00.11")
        // Unlike testNet, any exception is caught and returned as a result built with -1 and an
        // empty string, and the Wi-Fi binding is not touched.
        return try {
            httpClient.getTestAsync(
                url = TEST_NET_URL,
                converter = HttpClient.StringConverter()
            ).await()
        } catch (e: Exception) {
            ApiResult(-1, dataValue = "")
        }
    }

    suspend fun testFile(): ApiResult<String> {
        // Uses the same catch and null-check pattern as checkDDPai, posting to a fixed file path
        // on a fixed device address.
        val result: ApiResult<String>? = try {
            httpClient.postAsync(
                url = "http://${CameraHost.of("192.168.1.254")}/CAR_DVR/1_VIDEO/1_NORMAL/2024_0725_162008.THM",
                map = HashMap(),
                converter = HttpClient.StringConverter()
            ).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiResult(-1, dataValue = "")
        }

        if (result?.dataValue == null) {
            return ApiResult(-1, dataValue = "")
        }
        return result
    }

    companion object {
        /**
         * 网络地址 (the system properties dashcam.app.host and dashcam.upload.host point these elsewhere, e.g. the stand-in)
         */
        private val BASE_URL get() = System.getProperty("dashcam.app.host", "http://api.dvr-vendor.example") + "/"
        /**
         * Rebuilt from BASE_URL on each read, so a base property value H yields H + "/api/", and a
         * changed property affects the next request.
         */
        private val API_URL get() ="$BASE_URL" + "api/"

        // 微信注册
        private val WX_LOGIN_URL get() = "$API_URL" + "thirdparty/register"

        // 登录
        private val LOGIN_URL get() = "$API_URL" + "login"

        // 发送验证码
        private val USER_CODE_URL get() = "$API_URL" + "user/code"

        // 退出登录
        private val USER_LOGOUT_URL get() = "$API_URL" + "user/logout"

        // 注销账号
        private val USER_CANCELLATION_URL get() = "$API_URL" + "user/logoutWith"

        // 获取车型品牌列表
        private val CAR_BRAND_LIST_URL get() = "$API_URL" + "carBrand/list"

        // 获取车型列表
        private val CAR_TYPE_LIST_URL get() = "${API_URL}carType/list"

        // 意见反馈
        private val NOAUTH_CONSULT_URL get() =
            "$API_URL" + "feedback/v1/noauth/consult" // 未登录状态
        /**
         * Chosen by submitFeedback whenever a token is present.
         */
        private val REPLY_CONSULT_URL get() = "$API_URL" + "feedback/v1/reply/consult" // 已登录状态

        // 检测新版本
        private val CHECK_FW_URL get() = "${API_URL}device/firmware/update"

        // 公告
        private val NOTICE_LIST_URL get() = "$API_URL" + "notice/list"

        // 轮播图
        private val SLIDESHOW_LIST_URL get() = "$API_URL" + "slideshow/list"

        // 外网连通测试 (-Ddashcam.nettest.url points it at this machine)
        private val TEST_NET_URL get() = System.getProperty("dashcam.nettest.url", "https://www.baidu.com")

        // 上传日志
        private val UPLOAD_TOKEN get() = System.getProperty("dashcam.upload.host", "http://api.upload-service.example") + "/api/aliyun/uptoken"

        /**
         * SYNCHRONIZED mode makes concurrent first callers block until one AppService exists, and
         * then all of them get that same object.
         */
        private val lazyInstance: Lazy<AppService> =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AppService() }

        // 获取当前为App唯一对象
        val instance: AppService
            get() {
                // The first read creates the instance and later reads return the cached one.
                return lazyInstance.value;
            }

        /**
         * The instance property already produces a JVM getter named getInstance, so this function
         * is renamed to obtain to avoid a clashing signature.
         */
        @JvmName("obtain")
        fun getInstance(): AppService = instance
    }

}
