/*
 * Computes a file's MD5 digest by streaming it in 1024-byte chunks and returns it as 32 lowercase
 * hex characters, or an empty string if opening or reading fails.
 */
package app.dvr

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

fun File.md5(): String {
    var file = this
    var fileInputStream: FileInputStream? = null
    try {
        val MD5 = MessageDigest.getInstance("MD5")
        fileInputStream = FileInputStream(file)
        var buffer = ByteArray(1024)
        var length = -1
        while (fileInputStream.read(buffer).also { length = it } > 0) {
            MD5.update(buffer, 0, length)
        }
        val md5 = MD5.digest()
        val sb = StringBuilder()
        for (b in md5) {
            val hex = (b.toInt() and 0xFF).toString(16)
            // Pads single-digit bytes: for example, 0x0A formats as "a" and becomes "0a".
            if (hex.length < 2) {
                sb.append(0)
            }
            sb.append(hex)
        }
        return sb.toString()
    } catch (e: Exception) {

        return ""
    } finally {
        try {
            // The stream is closed whether hashing succeeded or not.
            fileInputStream?.close()
        } catch (e: Exception) {
        }
    }

}
