/*
 * Wraps three OkHttp clients to send GET, OPTIONS, form and JSON POST requests and multipart file
 * uploads. Most request methods build a Request and pass it to the Call.enqueue extension. That
 * extension turns OkHttp's callback into a CompletableDeferred holding an ApiResult: code 0 on a
 * 2xx, the HTTP status on any other reply, and -1 on an I/O or conversion failure. get() fills the
 * same ApiResult synchronously. Callers pass a Converter that turns the response text into typed
 * data, while uploads resolve to a plain String instead.
 */
package app.api

import app.camera.core.ProgressRequestBody
import app.dvr.DvrLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * singleTask is read only in init, where it gives the main and upload clients a Dispatcher with
 * maxRequests 1; the test client never gets that limit.
 */
class HttpClient(private val singleTask: Boolean = false) {
    /**
     * Main client with 20-second timeouts and body-level logging, used by every request method
     * except getTestAsync and the two upload methods.
     */
    private var client: OkHttpClient
    /**
     * Used only by getTestAsync: a host that never answers fails after 3 seconds instead of 20,
     * and its log lines go through logTestRequest with no headers redacted.
     */
    private var testClient: OkHttpClient
    /**
     * Upload client with no logging interceptor and OkHttp's default timeouts.
     */
    private var uploadClient: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // The log shows the Authorization and token headers as ██, so no token reaches it.
            .addInterceptor(HttpLoggingInterceptor { message -> logRequest(message) }
                .apply { level = HttpLoggingInterceptor.Level.BODY; redactHeader("Authorization"); redactHeader("token") })

        if (singleTask) {
            // 限制同时只执行一个请求
            builder.dispatcher(Dispatcher().apply {
                // Each client gets its own Dispatcher, so with singleTask one main request and one
                // upload can still run together; further calls on the same client wait in its
                // queue.
                maxRequests = 1
            })
        }

        client = builder.build()

        val builderTest = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor { message -> logTestRequest(message) }
                .apply { level = HttpLoggingInterceptor.Level.BODY })

        testClient = builderTest.build()

        val builderUpload = OkHttpClient.Builder()

        if (singleTask) {
            // 限制同时只执行一个请求
            builderUpload.dispatcher(Dispatcher().apply {
                maxRequests = 1
            })
        }

        uploadClient = builderUpload.build()
    }

    /**
     * Every request path first calls convert with an empty string to build placeholder data, so
     * each implementation must return a value for empty input; on a 2xx it receives the body text.
     */
    interface Converter<T> {
        fun convert(content: String?): T
    }

    class StringConverter : Converter<String> {
        override fun convert(content: String?): String {
            // null becomes an empty string, so this converter never fails on a missing body.
            return content ?: ""
        }
    }

    // 取消所有请求
    fun cancelAll() {
        // Only the main client's queued and running calls are cancelled; calls on testClient and
        // uploadClient keep going. Cancelled enqueued calls reach onFailure, so their Deferreds
        // still complete with code -1.
        client.dispatcher.cancelAll()
    }

    fun <T> get(url: String, query: String? = null, converter: Converter<T>): ApiResult<T> {
        var apiCommand = url
        if (query != null && query.isNotEmpty()) {
            if (!apiCommand.contains("?")) {
                apiCommand += "?"
            }
            apiCommand += query
        }

        // An unparsable URL makes Request.Builder throw here, before the try, so the exception
        // reaches the caller instead of becoming code -1.
        val request = Request.Builder()
            .url(apiCommand)
            .build()

        val result = ApiResult(data = converter.convert(""))
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // Success is reported as code 0, not 200; the raw text is stored first and then
                // converted.
                result.setRespCode(0)
                result.setRespBody(response.body?.string() ?: "")
                result.setBody(converter.convert(result.getRespBody()))
            } else {
                result.setRespCode(response.code)
                result.setRespMsg(response.message)
                result.setRespBody(response.body?.string() ?: "")
            }
        } catch (e: Exception) {
            // A failure in execute, in reading the body or in the converter ends as code -1 with
            // an empty body, and data stays the placeholder because setBody was never reached.
            e.printStackTrace()
            result.setRespCode( -1)
            result.setRespMsg( e.toString())
            result.setRespBody("")
        }

        return result
    }

    /**
     * Builds the URL the same way as get but returns at once and logs the final URL before
     * sending.
     */
    fun <T> getAsync(url: String, query: String? = null, converter: Converter<T>): Deferred<ApiResult<T>> {
        var apiCommand = url
        if (query != null && query.isNotEmpty()) {
            if (!apiCommand.contains("?")) {
                apiCommand += "?"
            }
            apiCommand += query
        }

        DvrLog.logDebug("requestCmd $apiCommand")

        val request = Request.Builder()
            .url(apiCommand)
            .build()

        return client.newCall(request).enqueue(converter)
    }

    fun <T> getWithQuery(url: String, query: Pair<String, Any>, converter: Converter<T>): Deferred<ApiResult<T>> {

        // toHttpUrl throws on an invalid URL, and that exception reaches the caller.
        val urlBuilder = url.toHttpUrl().newBuilder()

        urlBuilder.addQueryParameter(query.first, query.second.toString())
        urlBuilder.setQueryParameter(query.first, query.second.toString())

        val requestUrl = urlBuilder.build()
        val request = Request.Builder()
            .url(requestUrl)
            .build()

        return client.newCall(request).enqueue(converter)
    }

    /**
     * Same URL building as getAsync, but sent through the 3-second test client.
     */
    fun <T> getTestAsync(url: String, query: String? = null, converter: Converter<T>): Deferred<ApiResult<T>> {
        var apiCommand = url
        if (query != null && query.isNotEmpty()) {
            if (!apiCommand.contains("?")) {
                apiCommand += "?"
            }
            apiCommand += query
        }

        val request = Request.Builder()
            .url(apiCommand)
            .build()

        return testClient.newCall(request).enqueue(converter)
    }

    fun <T> options(url: String, converter: Converter<T>): Deferred<ApiResult<T>> {

        val request = Request.Builder()
            .url(url)
            .method("OPTIONS", null)
            .build()
        return client.newCall(request).enqueue(converter)
    }

    /**
     * Sends an application/x-www-form-urlencoded body; with the default empty map the POST carries
     * an empty form.
     */
    fun <T> postAsync(url: String, map: Map<String, String> = HashMap(), converter: Converter<T>): Deferred<ApiResult<T>> {
        val builder = FormBody.Builder()
        if (!map.isNullOrEmpty()) {
            for (key in map.keys) {
                val s = map[key].toString()
                builder.add(key, s)
            }
        }
        val request = Request.Builder().url(url).post(builder.build()).build()
        return client.newCall(request).enqueue(converter)
    }

    fun <T> postFormWithToken(
        url: String,
        map: Map<String, String>,
        token: String? = null,
        converter: Converter<T>
    ): Deferred<ApiResult<T>> {
        val builder = FormBody.Builder()
        if (!map.isNullOrEmpty()) {
            for (key in map.keys) {
                val s = map[key].toString()
                builder.add(key, s)
            }
        }
        println("==========token=${if (token != null) "***" else null}")
        // The token is sent as a Bearer Authorization header, whereas postJsonWithToken sends it
        // bare in a header named token; a null token sends the form with no auth header.
        return if (token != null) {
            val request =
                Request
                    .Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $token")
                    .post(builder.build())
                    .build()
            client.newCall(request).enqueue(converter)
        } else {
            val request = Request.Builder().url(url).post(builder.build()).build()
            client.newCall(request).enqueue(converter)
        }
    }

    fun <T> postJson(url: String, jsonString: String, converter: Converter<T>): Deferred<ApiResult<T>> {
        // The JSON string is sent as given, with no validation.
        val jsonType = "application/json;charset=utf-8".toMediaTypeOrNull()

        val body = jsonString.toRequestBody(jsonType)

        println("======== r=$jsonString")

        val request = Request.Builder().url(url).post(body).build()

        return client.newCall(request).enqueue(converter)
    }

    fun <T> postJsonWithToken(
        url: String,
        jsonString: String,
        token: String? = null,
        converter: Converter<T>
    ): Deferred<ApiResult<T>> {
        val jsonType = "application/json;charset=utf-8".toMediaTypeOrNull()
        val body = jsonString.toRequestBody(jsonType)
        return if (token != null) {
            val request =
                Request.Builder().url(url).addHeader("token", token).post(body).build()
            client.newCall(request).enqueue(converter)
        } else {
            val request = Request.Builder().url(url).post(body).build()
            client.newCall(request).enqueue(converter)
        }
    }

    /**
     * Member extension shared by every request method except get and the uploads, so it is only
     * callable inside this class; it bridges OkHttp's callback API to a Deferred.
     */
    fun <T> Call.enqueue(converter: Converter<T>): Deferred<ApiResult<T>> {

        val deferred = CompletableDeferred<ApiResult<T>>()
        // If a caller cancels the returned Deferred, the OkHttp call is cancelled too; a normal
        // completion leaves the call alone.
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) cancel()
        }

        // The callbacks run on OkHttp's dispatcher threads. If the Deferred was already cancelled,
        // complete returns false and the result is dropped.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val result = ApiResult(data = converter.convert(""))
                result.setRespCode(-1)
                result.setRespMsg( e.toString())
                result.setRespBody("")
                deferred.complete(result)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = ApiResult(data = converter.convert(""))
                // On success the body is converted but setRespBody is never called, unlike get().
                // A 2xx with an empty body still gets converted, but the code becomes -1 so
                // callers can treat it as a failure. A body that breaks off or that the converter
                // rejects ends like onFailure, as code -1 with the exception text.
                try {
                    if (response.isSuccessful) {
                        result.setRespCode(0)
                        val body = response.body?.string() ?: ""
                        if (body.isEmpty()){
                            result.setRespCode(-1)
                        }

                        val convert = converter.convert(body)
                        result.setBody(convert)

                        println("nfjkgndkmndjkgmnjk ${convert}")

                    } else {
                        // On a non-2xx reply, the status, message and raw body are kept while data
                        // stays the placeholder, so callers must check the code before using data.
                        result.setRespCode(response.code)
                        result.setRespMsg(response.message)
                        result.setRespBody(response.body?.string() ?: "")

                    }
                } catch (e: Exception) {
                    result.setRespCode(-1)
                    result.setRespMsg(e.toString())
                    result.setRespBody("")
                }
                deferred.complete(result)
            }
        })

        return deferred

    }

    /**
     * Each file becomes one part of a multipart form. A 2xx resolves to response.toString(), which
     * is OkHttp's description of protocol, code, message and URL, not the body. Any other status
     * or an I/O failure resolves to "error".
     */
    fun uploadFiles(
            file: List<File>,
            url: String,
            listener: ProgressListener
    ): Deferred<String> {

        val deferred = CompletableDeferred<String>()
        val mediaType = "application/octet-stream".toMediaTypeOrNull()
        val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM).apply {
                    file.forEach {
                        // Part names come from indexOf, so a three-file list yields filename0,
                        // filename1 and filename2. Each part carries its file name and an
                        // octet-stream body read from disk when the request is written.
                        addFormDataPart("filename${file.indexOf(it)}", it.name, it.asRequestBody(mediaType))
                    }
                }
        val requestBody = builder.build()
        // The third listener argument is true once written equals total, so (1024, 1024) marks the
        // upload as finished.
        val progressBody = ProgressRequestBody(requestBody) { written, total -> listener.onRequestProgress(written, total, written == total) }


        val request = Request.Builder()
            .url(url)
            .post(progressBody)
            .tag(this)
                .build()
        val cal = uploadClient.newCall(request)
        cal.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deferred.complete("error")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    deferred.complete(response.toString())
                } else {
                    deferred.complete("error")
                    println("=================upload:onFailure：${response}")
                }

            }
        })

        // Registered after enqueue; cancelling the Deferred cancels the upload call, and a
        // Deferred that is already complete runs this handler at once with no effect.
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) cal.cancel()
        }
        return deferred
    }

    /**
     * Same flow and results as uploadFiles, with a single part named file.
     */
    fun uploadFile(
        file: File,
        url: String,
        listener: ProgressListener
    ): Deferred<String> {
        val deferred = CompletableDeferred<String>()
        val mediaType = "application/octet-stream".toMediaTypeOrNull()
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mediaType))
            .build()
        val progressBody = ProgressRequestBody(requestBody) { written, total -> listener.onRequestProgress(written, total, written == total) }

        val request = Request.Builder()
            .url(url)
            .post(progressBody)
            .tag(this)
            .build()
        val cal = uploadClient.newCall(request)
        cal.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deferred.complete("error")
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    deferred.complete(response.toString())
                } else {
                    deferred.complete("error")
                    println("=================upload:onFailure：${response}")
                }
            }
        })
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) cal.cancel()
        }
        return deferred
    }

    /**
     * These timeouts apply to the main client only; the test client hard-codes 3 seconds and the
     * upload client sets none.
     */
    companion object {

        // 请求时间设置
        const val CONNECT_TIMEOUT_SECONDS: Long = 20
        const val READ_TIMEOUT_SECONDS: Long = 20
        const val WRITE_TIMEOUT_SECONDS: Long = 20

        // 分流日志
        private fun logRequest(s: String) {
            // Receives every log line from the main client's interceptor, headers and bodies
            // included, with Authorization and token masked.
            DvrLog.logDebug(s, true)
        }

        // 分流日志
        private fun logTestRequest(s: String) {
            // Prefixes each line so test-client traffic can be told apart from main-client lines
            // in the shared DvrLog output.
            DvrLog.logDebug("HttpYh $s", true)
        }

    }
}
