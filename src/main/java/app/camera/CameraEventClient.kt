/*
 * Keeps a TCP connection to the camera on port 58699, reassembles received bytes into checksummed
 * messages and sends control frames. connectTo runs connect on a Default worker, and connect feeds
 * each read chunk to process. process appends the bytes to shared buffers, and checkMsgComplete
 * validates them once receivedCount reaches expectedLength. A valid message goes to the listener
 * on Main. Failures reach errorLiveData through postError, and close stops the loop by clearing
 * the flags and closing the socket.
 */
package app.camera

import androidx.lifecycle.MutableLiveData
import app.dvr.DvrLog
import kotlinx.coroutines.*
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Socket client for the camera's event channel; received data is passed on to the listener.
class CameraEventClient(val ip: String, private var listener: MessageListener?) {
    interface MessageListener {
        fun onMessage(msgId: Int, message: Any?)
    }

    companion object {
        const val NO_INDEX = -1
    }

    /**
     * Written by close on the caller's thread and polled by the read loop on a worker thread,
     * hence volatile; connect resets both to true.
     */
    @Volatile
    private var reading = true

    @Volatile
    private var active = true

    private val supervisorJob = SupervisorJob()
    private val exceptionHandler = ExceptionHandlerImpl(this)
    /**
     * Main is the default dispatcher, so launchBlock blocks start on the main thread; the
     * supervisor keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob + exceptionHandler)
    private var connectJob: Job? = null
    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * have collected message size
     */
    private var receivedCount = 0

    /**
     * message size expect
     */
    var expectedLength = 0
    var parsedMessage: Any? = null
    var msgId: Int = NO_INDEX

    val errorLiveData by lazy(LazyThreadSafetyMode.NONE) { MutableLiveData<Throwable>() }
    /**
     * Hex text and raw bytes of the message being assembled; both grow across reads until
     * checkMsgComplete clears them.
     */
    private val messageBuilder: StringBuilder = StringBuilder()
    private val buffer: MutableList<Byte> = mutableListOf()
    fun sendEdrSwitch(edr: Boolean) {
        scope.launch(Dispatchers.Default) {
            // Does nothing until connect has set outputStream.
            val os = outputStream ?: return@launch
            val msg: String = if (edr) {
                HexUtils.stringToHex("DDE26CF53E35EC6D73BA7664A9121111")
                "ff551096050101010102"
            } else {
                "ff551096050101010101"
            }
            val msg2 = HexUtils.stringToHex("DDE26CF53E35EC6D73BA7664A9121111")

            val msg1 = HexUtils.hexToBytes("DDE26CF53E35EC6D73BA7664A9121111").joinToString("") {
                "%02X".format(it)
            }
            DvrLog.log("  switchEDRData  msg2=$msg2")
            DvrLog.log("  switchEDRData  msg1=$msg1")
            // The appended checksum makes all frame bytes sum to 0 modulo 256.
            val bytes = HexUtils.hexToBytes(msg).let {
                it + checksum(it)
            }
            val hexStr = bytes.joinToString("") { "%02X".format(it) }
            DvrLog.log("  switchEDRData  msg=$hexStr")
            try {
                os.write(bytes)
            } catch (e: Exception) {
                DvrLog.log("  switchEDRData  error=$e")
                e.printStackTrace()
            }
        }
    }

    private suspend fun checkMsgComplete() {
        // With expectedLength left at 0, every chunk counts as a complete message.
        if (receivedCount < expectedLength) {
            return
        }
        // The last byte is compared with the checksum of all earlier bytes; a received 01 02 FD
        // passes because checksum(01 02) is FD.
        val check = checksum(buffer.subList(0, buffer.size - 1).toByteArray())
        val checkSuccess = check == buffer.last()
        parsedMessage = messageBuilder.toString()
        messageBuilder.clear()
        buffer.clear()
        receivedCount = 0
        expectedLength = 0
        // State is already reset here, so a failed checksum drops the message silently.
        withContext(Dispatchers.Main) {
            if (checkSuccess) {
                listener?.onMessage(msgId, parsedMessage)
            }
            msgId = NO_INDEX
        }
    }

    /**
     * Clearing the listener first stops further deliveries; unlike close, this leaves the flags
     * and connectJob untouched.
     */
    fun disconnect() {
        try {
            listener = null
            inputStream?.close()
            socket?.shutdownInput()
            socket?.close()
            inputStream = null
            socket = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun connect() {
        reading = true
        active = true
        DvrLog.log("CameraEventMessage:connect")
        val socket = Socket()
        this.socket = socket
        try {
            // Waits up to 5000 ms; a failure goes to the catch, which posts it only while active
            // is still true.
            socket.connect(InetSocketAddress(CameraHost.of(ip), 58699), 5000)
            val inputStream = socket.getInputStream()
            this.inputStream = inputStream
            this.outputStream = socket.getOutputStream()
            val buffer = ByteArray(500)
            var len: Int
            DvrLog.log("CameraEventMessage:rev...")
            // Ends on end of stream or an exception; close makes the blocked read throw, and
            // because active is then false, no error is posted.
            while (reading || active) {
                if (!reading) {
                    continue
                }
                len = inputStream.read(buffer)
                if (len == -1) {
                    reading = false
                    DvrLog.log("CameraEventMessage:break")
                    break
                }
                process(buffer, len)
            }
            this.socket = socket
        } catch (e: Exception) {
            e.printStackTrace()
            DvrLog.log("CameraEventMessage:Exception")
            if (active) {
                withContext(Dispatchers.Main) { postError(e) }
            }
        } finally {
            DvrLog.log("CameraEventMessage:clean")
            // Runs on every exit path.
            runCatching { socket.close() }
        }
    }

    fun connectTo() {
        connectJob = scope.launch(Dispatchers.Default) {
            connect()
        }
    }

    /**
     * 计算校验和
     * */
    private fun checksum(data: ByteArray): Byte {
        // Two's complement negation of the signed sum: bytes 01 02 sum to 3, giving -3, which
        // truncates to FD.
        val result = data.sum().inv() + 1
        return result.toByte()
    }

    fun close() {
        reading = false
        active = false
        connectJob?.cancel()
        runCatching { socket?.close() }
    }

    /**
     * Each byte is stored as two uppercase hex digits and raw, and counted; exceptions are printed
     * and reading continues.
     */
    private suspend fun process(buffer: ByteArray, len: Int) = withContext(Dispatchers.Default) {
        try {
            val str = String(buffer, 0, len)
            for (i in 0..<len) {
                messageBuilder.append("%02X".format(buffer[i]))
                this@CameraEventClient.buffer.add(buffer[i])
                receivedCount++
            }
            checkMsgComplete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun launchBlock(block: suspend CoroutineScope.() -> Unit): Job {
        return scope.launch(block = block)
    }

    private class ExceptionHandlerImpl(private val client: CameraEventClient) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler
    ), CoroutineExceptionHandler {
        /**
         * Forwards exceptions left uncaught by coroutines in scope to errorLiveData.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            client.postError(exception)
        }
    }

    private fun postError(e: Throwable) {
        errorLiveData.value = e
    }
}
