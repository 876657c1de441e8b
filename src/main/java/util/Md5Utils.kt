package util

import app.dvr.md5
import java.io.File

/** The MD5 of a file, as lower-case hex. */
object Md5Utils {
    @JvmStatic
    fun getFileMd5(file: File): String = file.md5()
}
