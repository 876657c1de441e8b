package http

import android.os.Bundle
import android.os.Handler
import android.os.Message
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

/**
 * Plain HTTP GETs for the WeChat sign-in exchange. Each call runs on its own thread and answers
 * [Handler] with a message of the given `what`: "result" holds the body text of [request],
 * "imgdata" the bytes of [loadImage]; a failed call sends nothing.
 */
object WeChatHttp {
    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun request(handler: Handler, url: String, what: Int) = get(handler, url, what) { data, body -> data.putString("result", String(body)) }

    @JvmStatic
    fun loadImage(handler: Handler, url: String, what: Int) = get(handler, url, what) { data, body -> data.putByteArray("imgdata", body) }

    private fun get(handler: Handler, url: String, what: Int, put: (Bundle, ByteArray) -> Unit) {
        thread(name = "WeChatHttp") {
            val body = runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
            }.getOrNull() ?: return@thread
            val msg = Message.obtain(handler, what)
            msg.data = Bundle().also { put(it, body) }
            handler.sendMessage(msg)
        }
    }
}
