/*
 * Holds a TCP connection to port 3333 of the camera host built from `ip`, reads it in chunks of up
 * to 500 bytes, and passes each chunk to the listener as a UTF-8 string with code 1. Every chunk
 * is copied and decoded in its own coroutine on a supervisor scope, so chunks can reach the
 * listener in a different order than they were read. The scope's handler posts any uncaught
 * coroutine failure to `errorLiveData`. `connect` blocks until the connection ends. It then waits
 * for every chunk coroutine before it closes the streams and drops the listener.
 */
package app.parser

import androidx.lifecycle.MutableLiveData
import app.camera.CameraHost
import app.dvr.DvrLog
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraEventMessage(val ip: String, private var eventMessage: MessageListener?) {
    private var job:Job?=null
    private var socket: Socket?=null
    private var inputStream: InputStream? = null
    interface MessageListener {
        fun onMessage(what: Int, message: String?)
    }
    private var outputStream: OutputStream?=null
    companion object {
        const val EOF = -1
    }

    @Volatile
    private var running = true

    @Volatile
    private var alive = true // 是否存活

    /**
     * Because the scope uses a `SupervisorJob`, a failing child coroutine does not cancel its
     * siblings. This handler then sends that child's exception to `postError`.
     */
    private inner class ExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            postError(exception)
        }
    }
    private val supervisorJob = SupervisorJob()
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)
    private val scope = CoroutineScope(
        Dispatchers.Default + supervisorJob + exceptionHandler)
    /**
     * Built on first use. `postValue` lets `postError` be called from any worker thread.
     */
    val errorLiveData: MutableLiveData<Throwable> by lazy { MutableLiveData<Throwable>() }

    /**
     * Clears the listener before closing anything. No code here sets the listener again, so text
     * read after this call reaches no one.
     */
    fun closeStreams() {
        this@CameraEventMessage.eventMessage = null
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        inputStream = null
        try {
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket = null
    }

    suspend fun connect() {
        running = true
        DvrLog.log("CameraEventMessage:connect")



        // Keeps every chunk job so that the `finally` block can wait until all of them have
        // delivered.
        val pending = mutableListOf<Job>()
        try {
            val sock = Socket()
            sock.connect(InetSocketAddress(CameraHost.of(ip), 3333), 5000)
            inputStream=sock.getInputStream()
            outputStream=sock.getOutputStream()
            val bs = ByteArray(500)
            var length = EOF
            DvrLog.log("CameraEventMessage:rev...")
               // `read` blocks, so `running` is only checked after data arrives. The loop also
               // ends when `read` returns -1 or throws.
               while (running && sock.isConnected){
                   length = inputStream?.read(bs) ?: EOF
                   if (length != EOF){
                        // 复制本次读取的数据，避免下一次读取覆盖缓冲区
                        val data = bs.copyOf(length)
                        // Each chunk runs as its own coroutine, so neither the order in which they
                        // are handled nor which thread handles them is fixed.
                        pending += scope.launch {
                            process(data, data.size)
                        }
                   } else break
                }
            // If `running` is still true here, the stream ended by itself rather than through
            // `onRelease`.
            if (running) {
                running = false
                DvrLog.log("CameraEventMessage:break")
            }
            socket=sock
        } catch (e: Exception) {
            e.printStackTrace()
            DvrLog.log("CameraEventMessage:Exception  $e")
        } finally {
            DvrLog.log("CameraEventMessage:clean")
            // `NonCancellable` lets the waiting finish even if the calling coroutine was
            // cancelled, so the listener is cleared only after every chunk has been delivered.
            withContext(NonCancellable) {
                pending.forEach { it.join() }
            }
            closeStreams()
        }
    }
    /**
     * Runs the blocking socket work on the IO dispatcher and returns only when `connect` ends.
     */
    suspend fun connectTo(){
        withContext(Dispatchers.IO){
              connect()
            }
    }

    /**
     * Work started here shares the scope, so its failures also reach `errorLiveData`.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun postError(e: Throwable) {
        errorLiveData.postValue(e)
    }

    /**
     * Only clears the flags. A `read` that is blocked keeps waiting until data arrives or the
     * stream ends.
     */
    fun onRelease() {
        DvrLog.log("CameraEventMessage:onRelease")
        running = false
        alive = false
    }

    /**
     * Decodes the first `size` bytes. Exceptions thrown by the listener are printed and do not
     * reach the scope handler.
     */
    suspend fun process(bs: ByteArray, size: Int){
        withContext(Dispatchers.IO){
            try {
                val str = String(bs, 0, size, Charsets.UTF_8)
                eventMessage?.onMessage(1,str)
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
     }
}
