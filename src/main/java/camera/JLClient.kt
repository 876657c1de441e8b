package camera

import android.util.Log
import androidx.collection.ArrayMap
import com.jieli.lib.dv.control.command.base.BaseCmd
import com.jieli.lib.dv.control.command.cmd.DeleteFilesCmd
import com.jieli.lib.dv.control.command.cmd.TakePhotoCmd
import com.jieli.lib.dv.control.command.cmd.TfCardCapacityCmd
import com.jieli.lib.dv.control.command.cmd.VideoControlCmd
import com.jieli.lib.dv.control.json.bean.CmdInfo
import com.jieli.lib.dv.control.json.bean.NotifyInfo
import com.jieli.lib.dv.control.json.bean.RequestCmd
import notification.OnNotifyListener
import org.json.JSONObject
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The JieLi camera's command channel: CTP packets (BaseCmd.buildPacket) over TCP. Each command's
 * answer comes back under the same topic and reaches its CodeCallback (1 = success); anything the
 * camera sends unasked goes to the listener, as do the answers themselves.
 */
class JLClient(
    private val host: String,
    private val port: Int,
    private val listener: OnNotifyListener,
) {
    private var socket: Socket? = null
    private var output: OutputStream? = null
    private val pending = ConcurrentHashMap<String, ConcurrentLinkedQueue<Pair<CmdInfo, CodeCallback>>>()

    val isConnected: Boolean get() = socket?.isConnected == true && socket?.isClosed == false

    /** Opens the channel and starts reading on its own thread; false when the camera can't be reached. */
    @Synchronized
    fun connect(): Boolean {
        if (isConnected) return true
        return try {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), 5000)
            socket = s
            output = s.getOutputStream()
            Thread({ readLoop(s) }, "jl-ctp-reader").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            Log.w(TAG, "connect $host:$port failed: $e")
            false
        }
    }

    fun close() {
        runCatching { socket?.close() }
        socket = null
        output = null
        pending.values.forEach { queue -> queue.forEach { it.second.onCode(null) } }
        pending.clear()
    }

    /** Sends cmd; cb gets 1 when the camera answers with errno 0, -1 for another errno, null when it can't be sent. */
    fun send(cmd: CmdInfo, cb: CodeCallback) {
        if (!connect()) {
            cb.onCode(null)
            return
        }
        pending.getOrPut(cmd.topic) { ConcurrentLinkedQueue() }.add(cmd to cb)
        try {
            synchronized(this) { output?.apply { write(BaseCmd.buildPacket(cmd)); flush() } }
        } catch (e: Exception) {
            Log.w(TAG, "send ${cmd.topic} failed: $e")
            pending[cmd.topic]?.remove(cmd to cb)
            cb.onCode(null)
        }
    }

    fun sendBoolean(value: Boolean, cb: CodeCallback) = send(VideoControlCmd().apply { recording = value }, cb)

    /** Shows the lens of the given channel in the live view. */
    fun sendIndexed(index: Int, cb: CodeCallback) = send(RequestCmd("SWITCH_CAMERA", "PUT").put("index", index.toString()), cb)

    fun sendList(paths: List<String>, cb: CodeCallback) = send(DeleteFilesCmd().apply { files = paths }, cb)

    /** Enters (1) or leaves (0) the camera's file browsing. */
    fun sendMode(mode: Int, cb: CodeCallback) = send(RequestCmd("BROWSE_MODE", "PUT").put("mode", mode.toString()), cb)

    fun sendRequest(cmd: RequestCmd, cb: CodeCallback) = send(cmd, cb)

    fun sendSetting(cmd: CmdInfo, cb: CodeCallback) = send(cmd, cb)

    fun sendSnapshot(cb: CodeCallback) = send(TakePhotoCmd(), cb)

    fun queryStatus(cb: CodeCallback) = send(RequestCmd("PULL_VIDEO_STATUS", "GET"), cb)

    fun requestAlbumList(cb: CodeCallback) = send(TfCardCapacityCmd(), cb)

    private fun readLoop(s: Socket) {
        try {
            val input = DataInputStream(s.getInputStream())
            val head = ByteArray(4)
            while (!s.isClosed) {
                input.readFully(head)
                if (String(head) != "CTP:") throw IllegalStateException("bad packet header")
                val topicLen = readLe(input, 2).short.toInt()
                val topic = String(ByteArray(topicLen).also { input.readFully(it) })
                val jsonLen = readLe(input, 4).int
                val json = if (jsonLen > 0) String(ByteArray(jsonLen).also { input.readFully(it) }) else "{}"
                dispatch(topic, json)
            }
        } catch (e: Exception) {
            if (socket === s) Log.w(TAG, "channel closed: $e")
        } finally {
            if (socket === s) close()
        }
    }

    private fun readLe(input: DataInputStream, n: Int): ByteBuffer =
        ByteBuffer.wrap(ByteArray(n).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)

    private fun dispatch(topic: String, json: String) {
        val waiting = pending[topic]?.poll()
        val cmd = waiting?.first
        val info: NotifyInfo = if (cmd is BaseCmd) cmd else NotifyInfo(topic, "NOTIFY")
        if (cmd !is BaseCmd) {
            val obj = runCatching { JSONObject(json) }.getOrNull()
            info.errno = obj?.optInt("errno") ?: -1
            info.op = obj?.optString("op") ?: "NOTIFY"
            obj?.optJSONObject("param")?.let { BaseCmdParams.fill(info, it) }
        } else {
            BaseCmd.fromJson(cmd, json)
        }
        // The listener takes the answer in first, so a caller woken by the code finds its data.
        listener.onNotify(info)
        waiting?.second?.onCode(if (info.errno == 0) 1 else -1)
    }

    private object BaseCmdParams {
        fun fill(info: CmdInfo, param: JSONObject) {
            val map = ArrayMap<String, String>()
            param.keys().forEach { map[it] = param.optString(it) }
            info.setParams(map)
        }
    }

    companion object {
        const val TAG = "JLClient"
    }
}
