/*
 * Installs a process-wide handler for uncaught exceptions that turns the stack trace into text and
 * writes it to logcat and/or a cache-dir file, depending on the DvrLog switches. It then passes
 * the crash to the previously installed handler and kills the process. init must run before any
 * crash so that the prior handler is captured.
 */
package app.dvr

import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import com.drameria.common.base.BaseApp
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class CrashHandler : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    var defaultHandler: Thread.UncaughtExceptionHandler? = null //默认的异常处理器

    /**
     * The current default handler is saved before this instance replaces it, so crashes can still
     * be forwarded to it.
     */
    fun init(app: Application?) {
        context = app
        //获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        //收集异常信息
        try {
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            e.printStackTrace(printWriter)
            val result = writer.toString()
            //打印日志
            if (DvrLog.logcatEnabled) {
                Log.i("${DvrLog.logTag}->", result)
            }
            if (DvrLog.fileLogEnabled) {
                val file = File(
                    BaseApp.getInstance().cacheDir.absolutePath,
                    DvrLog.logTag + "_log.txt"
                )
                if (file.exists() == false) {
                    file.createNewFile()
                }
                val date = DvrLog.dateFormat.format(System.currentTimeMillis())
                // writeText replaces the file contents, so the file holds only the most recent
                // crash.
                file.writeText("$date FATAL EXCEPTION: ${t.name}\r\n$result\r\n")
            }
        } catch (e: Throwable) {
            //忽略异常
            Log.e("${DvrLog.logTag}->", "Failed to save crash log", e)
        }
        //交给默认的异常处理器处理
        if (defaultHandler != null && defaultHandler !== this) {
            // Forwarding is skipped when the saved handler is this instance, which happens if init
            // ran twice; forwarding to itself would recurse endlessly.
            defaultHandler!!.uncaughtException(t, e)
        }
        Process.killProcess(Process.myPid())
    }
}
