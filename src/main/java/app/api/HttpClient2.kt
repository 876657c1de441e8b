/*
 * Sends GET requests built from a base URL plus an optional query string, either blocking or as
 * coroutine Deferreds completed from OkHttp callbacks. The main client has a read timeout you can
 * configure and can run its queued calls one at a time. Its interceptor swaps in a per-request
 * read timeout taken from a ReadTimeoutTag. A second client has fixed six-second timeouts and none
 * of these features. All async helpers go through enqueueDeferred, which ties cancelling the
 * Deferred to cancelling the Call and runs each body string through a ResponseConverter.
 */
package app.api

import android.util.Log
import app.camera.core.BuildConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * timeout is the main client's read timeout in seconds. singleTask limits that client's dispatcher
 * to one request at a time.
 */
class HttpClient2 constructor(val singleTask:Boolean=false,val timeout:Int=30) : ApiHandler() {

    var okHttpClient: OkHttpClient
    var serviceOKHttpClient: OkHttpClient
    interface ResponseConverter<T> {
        fun convert(content: String?): T
    }
    init {
        okHttpClient = OkHttpClient.Builder().apply {
            readTimeout(timeout.toLong(), TimeUnit.SECONDS)
            if (BuildConfig.DEBUG) {
                addNetworkInterceptor(HttpLoggingInterceptor { message ->
                    Log.i("HttpProtocol", message)
                }.apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
            // Added as an application interceptor, so it sees the request tag and can change the
            // read timeout before the network call.
            addInterceptor(TimeoutInterceptor())
            // maxRequests only limits calls started with enqueue, so with singleTask the async
            // helpers queue behind each other while executeSync and getString still run at once.
            if (singleTask) dispatcher(Dispatcher().apply {
                maxRequests = 1
            })
        }.build()


        // This client has no TimeoutInterceptor and its own default dispatcher, so ReadTimeoutTag
        // and singleTask have no effect on it.
        serviceOKHttpClient = OkHttpClient.Builder().apply {
            connectTimeout(6, TimeUnit.SECONDS)
            readTimeout(6, TimeUnit.SECONDS)
            writeTimeout(6, TimeUnit.SECONDS)
            if (BuildConfig.DEBUG) {
                addNetworkInterceptor(HttpLoggingInterceptor { Log.i("HttpProtocol", it) }.apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
            }
        }.build()
    }

    /**
     * Cancels only calls on okHttpClient. Calls made through serviceOKHttpClient keep running.
     */
    override fun cancelAll() {
        okHttpClient.dispatcher.cancelAll()
    }

    /**
     * Blocks the calling thread, so it must not run on Android's main thread. A non-2xx status
     * throws; a missing body reaches the converter as null.
     */
    fun <T> executeSync(
        url: String,
        query: String?,
        converter: ResponseConverter<T>
    ): T {
        val finalUrl = buildString { append(url); if (!query.isNullOrEmpty()) { if (!url.endsWith("?")) append("?"); append(query) } }
        val req = Request.Builder()
            .url(finalUrl)
            .build()
        val resp = okHttpClient.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            throw Exception("HTTP ${resp.code} ${resp.message}")
        }
        return converter.convert(resp.body?.string())
    }

    fun <T> getAsync(
        url: String,
        query: String?,
        converter: ResponseConverter<T>
    ):Deferred<T> {
        val finalUrl = buildString { append(url); if (!query.isNullOrEmpty()) { if (!url.endsWith("?")) append("?"); append(query) } }
        val req = Request.Builder()
            .url(finalUrl)
            .build()
        val call = okHttpClient.newCall(req)
        return enqueueDeferred(call, converter)
    }

    /**
     * Blocking, with no status check: an error page's body is returned as-is, and a missing body
     * yields "". use closes the response.
     */
    fun getString(
        url: String,
        query: String?
    ): String {
        val finalUrl = buildString { append(url); if (!query.isNullOrEmpty()) { if (!url.endsWith("?")) append("?"); append(query) } }
        return okHttpClient.newCall(Request.Builder().url(finalUrl).build()).execute().use { it.body?.string() ?: "" }
    }

    /**
     * Carries a read timeout in seconds for a single request. Only TimeoutInterceptor reads it.
     */
    class ReadTimeoutTag(val timeout:Int)
    /**
     * Example: timeout 5 on a client built with 30 gives this call a 5-second read timeout, and
     * later calls still use 30.
     */
    fun <T> getWithTimeout(
        url: String,
        query: String?,
        timeout:Int,	// 本接口超时时间，单位：秒
        converter: ResponseConverter<T>
    ): Deferred<T> {
        val finalUrl = buildString { append(url); if (!query.isNullOrEmpty()) { if (!url.endsWith("?")) append("?"); append(query) } }
        val req = Request.Builder()
            .url(finalUrl)
            .tag(ReadTimeoutTag(timeout))
            .build()
        val call = okHttpClient.newCall(req)
        return enqueueDeferred(call, converter)
    }

    fun<T> getWithServiceClient(
        url: String,
        query: String?,
        converter: ResponseConverter<T>
    ):Deferred<T> {
        val finalUrl = buildString { append(url); if (!query.isNullOrEmpty()) { if (!url.endsWith("?")) append("?"); append(query) } }
        val req = Request.Builder()
            .url(finalUrl)
            .build()
        val call = serviceOKHttpClient.newCall(req)
        return enqueueDeferred(call, converter)
    }

    /**
     * Returns the text after the first "?" in the request URL. With no "?", indexOf gives -1, so
     * substring(0) returns the whole URL.
     */
    fun Response.queryOf() : String{
        val reqUrl = request.url.toString()
        val i = reqUrl.indexOf("?")
        return reqUrl.substring(i+1)
    }

    /**
     * The caller builds the request, so a ReadTimeoutTag set on it is still honoured by the main
     * client.
     */
    fun <T> enqueueRequest(request:Request,converter: ResponseConverter<T>):Deferred<T> {
         val call = okHttpClient.newCall(request)
         return enqueueDeferred(call, converter)
     }
    /**
     * Reading the body consumes it, so the response body can't be read again after this call.
     */
    fun Response.saveResponse():String? {
         val f = File("/sdcard/a/resp/" + this.queryOf() + ".txt")
         val s = this.body?.string()
         if(s!=null) f.writeText(s)
         return s
     }

    fun <T> enqueueDeferred(call: Call, converter: ResponseConverter<T>): Deferred<T> {
        val deferred = CompletableDeferred<T>()
        // Cancelling the deferred also cancels the underlying call
        deferred.invokeOnCompletion { cause ->
            if (deferred.isCancelled) call.cancel()
        }
        // Both callbacks run on OkHttp's threads, not the caller's.
        call.enqueue(object : Callback {
            // Includes the IOException OkHttp raises when the call is cancelled.
            override fun onFailure(call: Call, e: IOException) {
                deferred.completeExceptionally(e)
            }

            // Non-2xx responses still go to the converter. Transport failures and converter
            // errors complete the deferred exceptionally.
            override fun onResponse(call: Call, response: Response) {
                try {
                    deferred.complete(converter.convert(response.body?.string()))
                } catch (e: Exception) {
                    deferred.completeExceptionally(e)
                }
            }
        })
        return deferred
    }
    class TimeoutInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            // The tag is the one stored under Object, which is where Request.Builder.tag(Any) puts
            // it.
            val timeout = req.tag()
            return if (timeout is ReadTimeoutTag) {
                chain.withReadTimeout(timeout.timeout, TimeUnit.SECONDS).proceed(req)
            } else {
                chain.proceed(req)
            }

        }
    }
}
