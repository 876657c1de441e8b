/*
 * Writes log text to logcat and, through a small thread pool, appends timestamped lines to text
 * files in the app cache folder. logDebug, logError and logException feed two files: the main file
 * named after logTag, written only while fileLogEnabled holds, and the fixed AUTODVR_oss_log.txt,
 * written whatever the flags say. configure sets the tag and flags and installs a CrashHandler on
 * its first call. File names read logTag when each queued task runs, not when it is queued.
 * showLogFile reads a file on the pool and then posts a dialog with its text to the main thread.
 */
package app.dvr

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.drameria.common.base.BaseApp
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.FieldPosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ScheduledThreadPoolExecutor

object DvrLog {
    /**
     * Up to three threads run the file tasks, so appends queued close together can reach a file in
     * either order.
     */
    val executor = ScheduledThreadPoolExecutor(3)

    /**
     * Used twice: as the logcat tag with "->" added, e.g. "AutoDvR->", and as the file name
     * prefix, e.g. "AutoDvR_log.txt".
     */
    var logTag = "AutoDvR"
        private set

    @SuppressLint("SimpleDateFormat")
    val dateFormat: SimpleDateFormat = object : SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        override fun format(date: Date, toAppendTo: StringBuffer, pos: FieldPosition): StringBuffer =
            synchronized(this) { super.format(date, toAppendTo, pos) }
    }

    var logcatEnabled = true
        private set

    /**
     * Gates only the logTag files; the oss file is written regardless.
     */
    var fileLogEnabled = true

    private var crashHandler: CrashHandler? = null

    /**
     * Only the first call creates the CrashHandler; later calls change the tag and flags and
     * nothing else.
     */
    fun configure(logTag: String, fileLogEnabled: Boolean, logcatEnabled: Boolean) {
        this.fileLogEnabled = fileLogEnabled
        this.logTag = logTag
        this.logcatEnabled = logcatEnabled
        if (crashHandler == null) {
            val crashHandler = CrashHandler()
            crashHandler.init(BaseApp.getInstance())
            this.crashHandler = crashHandler
        }
    }

    /** With one text, as the time-ruler code calls it, this logs the text like [logDebug]. */
    fun configure(message: String) = logDebug(message)

    /**
     * Turns the full stack trace into text, sends it to logcat at debug level, and queues it for
     * the main file when enabled and always for the oss file.
     */
    fun logException(e: Exception) {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        val str = writer.toString()
        if (logcatEnabled) {
            Log.d("${logTag}->", str)
        }
        if (fileLogEnabled) {
            executor.execute { appendExceptionLog(str) }
        }
        executor.execute { appendOssExceptionLog(str) }
    }

    /**
     * With oss true the text reaches the main file even when fileLogEnabled is false; with oss
     * false it goes there only when enabled. Example: fileLogEnabled false, oss false gives logcat
     * (if on) plus the oss file only. The oss file gets every call.
     */
    fun logDebug(msg: String, oss: Boolean = false) {
        if (logcatEnabled) {
            Log.d("${logTag}->", msg)
        }
        if (oss) {
            executor.execute { appendDebugLog(msg) }
        } else if (fileLogEnabled) {
            executor.execute { appendInfoLog(msg) }
        }
        executor.execute { appendOssLog(msg) }
    }

    /** The other names callers use for [logDebug] and [logError]. */
    fun log(msg: String) = logDebug(msg)

    fun logd(msg: String) = logDebug(msg)

    fun logMessage(msg: String) = logDebug(msg)

    fun appendLog(msg: String, oss: Boolean = false) = logDebug(msg, oss)

    fun Loge(msg: String) = logError(msg)

    fun getLogSize(): String = getLogFileSize()

    fun clearLog() = deleteLogFile()

    /**
     * Same file path as logException, but logcat uses error level and the text is written as
     * given.
     */
    fun logError(errorMsg: String) {
        if (logcatEnabled) {
            Log.e("${logTag}->", errorMsg)
        }
        if (fileLogEnabled) {
            executor.execute { appendErrorLog(errorMsg) }
        }
        executor.execute { appendOssErrorLog(errorMsg) }
    }

    /**
     * Creates the file on first use and appends one line, "yyyy-MM-dd HH:mm:ss text" plus CRLF;
     * the time is taken when the task runs. Any error is printed and the line is dropped.
     */
    private fun appendExceptionLog(text: String) {
        try {
            val file = File(BaseApp.getInstance().cacheDir.absolutePath, "${logTag}_log.txt")
            if (!file.exists()) file.createNewFile()
            file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + text + "\r\n", Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Writes the same main file as appendExceptionLog; logDebug picks it when oss is true.
     */
    private fun appendDebugLog(text: String) {
        try {
            val file = File(BaseApp.getInstance().cacheDir.absolutePath, "${logTag}_log.txt")
            if (!file.exists()) file.createNewFile()
            file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + text + "\r\n", Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the same main file; logDebug picks it when oss is false and file logging is on.
     */
    private fun appendInfoLog(text: String) {
        try {
            val file = File(BaseApp.getInstance().cacheDir.absolutePath, "${logTag}_log.txt")
            if (!file.exists()) file.createNewFile()
            file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + text + "\r\n", Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every oss writer shares this one fixed file, whatever logTag is.
     */
    private fun appendOssExceptionLog(text: String) {
        try {
            val file = File(BaseApp.getInstance().cacheDir.absolutePath, "AUTODVR_oss_log.txt")
            if (!file.exists()) file.createNewFile()
            file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + text + "\r\n", Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun appendOssLog(text: String) {
        try {
            val file = File(BaseApp.getInstance().cacheDir.absolutePath, "AUTODVR_oss_log.txt")
            if (!file.exists()) file.createNewFile()
            file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + text + "\r\n", Charset.defaultCharset())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same fixed oss file as appendOssLog.
     */
    private fun appendOssErrorLog(errorMsg: String) {
        val file = File(BaseApp.getInstance().cacheDir.absolutePath, "AUTODVR_oss_log.txt")
        if (!file.exists()) file.createNewFile()
        file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + errorMsg + "\r\n", Charset.defaultCharset())
    }

    private fun appendErrorLog(errorMsg: String) {
        val file = File(BaseApp.getInstance().cacheDir.absolutePath, "${logTag}_log.txt")
        if (!file.exists()) file.createNewFile()
        file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + errorMsg + "\r\n", Charset.defaultCharset())
    }

    /**
     * Accepts any Throwable, logs it at error level, and writes only the main file; unlike
     * logException it never touches the oss file.
     */
    fun logThrowable(e: Throwable) {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        val str = writer.buffer.toString()

        if (logcatEnabled) {
            Log.e("${logTag}->", str)
        }
        if (fileLogEnabled) {
            executor.execute { appendThrowableLog(str) }
        }
    }

    /**
     * The logcat line is saveTag, a space, then msg, so a null tag gives a line that starts with a
     * space, e.g. " started". The file line goes to the tagged file, or to the main file when
     * saveTag is null.
     */
    fun logInfo(msg: String, saveTag: String? = null) {
        if (logcatEnabled) {
            Log.i("${logTag}->", (saveTag ?: "") + " " + msg)
        }
        if (fileLogEnabled) {
            executor.execute { appendTaggedLog(saveTag, msg) }
        }
    }

    private fun appendThrowableLog(errorMsg: String) {
        val file = File(BaseApp.getInstance().cacheDir.absolutePath, "${logTag}_log.txt")
        if (!file.exists()) file.createNewFile()
        file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + errorMsg + "\r\n", Charset.defaultCharset())
    }

    private fun appendTaggedLog(saveTag: String?, errorMsg: String) {
        // Example: logTag "AutoDvR" and saveTag "net" give "AutoDvR_log_net.txt"; getLogFile and
        // loadLogAndShow build names by the same rule, so show, size and delete find what was
        // written here.
        val file = File(BaseApp.getInstance().cacheDir.absolutePath, if (saveTag == null) "${logTag}_log.txt" else "${logTag}_log_$saveTag.txt")
        if (!file.exists()) file.createNewFile()
        file.appendText(dateFormat.format(System.currentTimeMillis()) + " " + errorMsg + "\r\n", Charset.defaultCharset())
    }

    fun showLogFile(context: Context, saveTag: String? = null) {
        // Reading happens on the pool so disk access stays off the calling thread.
        executor.execute { loadLogAndShow(saveTag, context) }
    }

    /**
     * Deleting a missing file just returns false. It runs on the caller's thread, so an append
     * still queued can create the file again right after.
     */
    fun deleteLogFile(saveTag: String? = null) {
        val file = getLogFile(saveTag)
        file.delete()
    }

    fun getLogFileSize(saveTag: String? = null): String {
        val file = getLogFile(saveTag)
        return if (file.exists()) {
            // Formatter gives a size string for the current locale; a missing file gives the
            // literal "0KB".
            Formatter.formatFileSize(BaseApp.getInstance(), file.length())
        } else "0KB"
    }

    fun deleteOssLogFile(saveTag: String? = null) {
        val file = getOssLogFile(saveTag)
        file.delete()
    }

    fun getLogFile(saveTag: String? = null): File {
        return File(BaseApp.getInstance().cacheDir.absolutePath, if (saveTag == null) "${logTag}_log.txt" else "${logTag}_log_$saveTag.txt")
    }

    fun getOssLogFile(saveTag: String? = null): File {
        return File(BaseApp.getInstance().cacheDir.absolutePath, "AUTODVR_oss_log.txt")
    }

    /**
     * Each line is prefixed with the system line separator, so the text opens with a line break. A
     * missing file or a read error leaves the text empty, and the dialog is still shown.
     */
    private fun loadLogAndShow(saveTag: String?, context: Context) {
        val result = StringBuilder()
        val logFileName = if (saveTag == null) "${logTag}_log.txt" else "${logTag}_log_$saveTag.txt"
        try {
            val logFile = File(context.cacheDir.absolutePath, logFileName)
            if (logFile.exists()) {
                //使用BufferedReader读取文件
                val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(logFile), "UTF-8"))
                var line: String?
                val separator = System.lineSeparator()
                while (true) {
                    line = bufferedReader.readLine()
                    if (line == null) break
                    result.append(separator + line)
                }
                bufferedReader.close()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The dialog and its views are built on the main thread, so the work is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post { showLogDialog(context, result, logFileName) }
    }

    /**
     * The text sits inside a NestedScrollView so long logs can scroll. The positive button only
     * closes; the negative button deletes the file this dialog shows and then closes.
     */
    private fun showLogDialog(context: Context, result: StringBuilder, logFileName: String) {
        // 创建主容器
        val mainContainer = FrameLayout(context)
        mainContainer.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // NestedScrollView
        val scrollView = NestedScrollView(context)
        scrollView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // TextView
        val textView = TextView(context)
        textView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // 将TextView添加到NestedScrollView
        scrollView.addView(textView)

        // 将NestedScrollView添加到主容器
        mainContainer.addView(scrollView)
        val message = result.toString()

        // 设置TextView的文本
        textView.text = message

        // 创建并显示AlertDialog
        AlertDialog.Builder(context)
                .setView(mainContainer)
                .setCancelable(true)
                .setPositiveButton("关闭") { _: DialogInterface, _: Int -> }
                .setNegativeButton("清除") { _: DialogInterface, _: Int ->
                    val file = File(context.cacheDir.absolutePath, logFileName)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                .show()

    }
}
