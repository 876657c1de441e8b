/*
 * Uploads one file to the camera as a multipart/form-data POST on the IO dispatcher, and reports
 * progress to the listener as bytes are written. The request body is a text header part, then the
 * raw file bytes in 4 KB chunks, then a closing boundary, and Content-Length is computed in
 * advance from those three sizes. The outcome goes into the CompletableDeferred rather than the
 * return value. An HTTP 200 completes it with true and the response text; any other status or an
 * exception completes it with false and a message. awaitResult suspends on such a deferred.
 */
package app.parser

import app.api.ProgressListener
import app.camera.CameraHost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * 以 multipart/form-data 方式上传文件，结果写入 [result]
 */
suspend fun uploadFile(file: File, listener: ProgressListener, result: CompletableDeferred<Pair<Boolean, String>>) = withContext(Dispatchers.IO) {
    // The boundary is built from the current time and is used in the Content-Type header, in every
    // part separator and in the closing marker.
    val BOUNDARY = "---------" + "WebKitFormBoundary" + SimpleDateFormat("SSSssmmHHddMMyyyy").format(Date())

    val map = HashMap<String, String>()
    val sb = StringBuilder()
    if (!map.isEmpty()) {
        for (key in map.keys) {
            sb.append("--$BOUNDARY\r\n")
            sb.append("Content-Disposition: form-data; name=\"$key\"\r\n")
                .append("\r\n")
            sb.append(map[key] + "\r\n")
        }
    }
    // This is the file part header. The blank line ends the header, and the file bytes are written
    // directly after it.
    sb.append("--$BOUNDARY\r\n")
        .append("Content-Disposition: form-data; name=\"file\"; filename=\"${file.getName()}\"\r\n")
        .append("Content-Type: application/octet-stream\r\n")
        .append("\r\n")


    var outstream: OutputStream? = null
    var inputReader: InputStreamReader? = null
    var responseReader: BufferedReader? = null

    var instream: FileInputStream? = null
    var conn: HttpURLConnection? = null
    try {
        val head = sb.toString().toByteArray(Charset.forName("UTF-8"))
        // The leading CRLF ends the file data, and the trailing "--" after the boundary marks the
        // end of the whole multipart body.
        val end = "\r\n--$BOUNDARY--\r\n"
        val foot = end.toByteArray(Charset.forName("UTF-8"))

        val url = URL("http://${CameraHost.of("192.168.1.254")}/?custom=1&cmd=5001")
        val fileLength = file.length()

        println("上传文件： $url")

        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
        // The declared length must equal head, file and foot exactly. For example, a 200-byte
        // head, a 10,000-byte file and a 40-byte foot give 10,240.
        conn.setRequestProperty("Content-Length", "${head.size + fileLength + foot.size}")
        conn.connectTimeout = 60 * 1000
        conn.readTimeout = 60 * 1000
        conn.doOutput = true

        outstream = conn.outputStream
        instream = FileInputStream(file)
        outstream.write(head)


        // 读取文件时使用的缓冲区
        val buffer = ByteArray(1024 * 4)
        var len = 0
        var total = 0L
        // A 10,000-byte file is written as 4096, 4096 and 1808 bytes, so the listener is called
        // three times, with done true only on the last call.
        while (true) {
            len = instream.read(buffer)
            if (len == -1) break

            outstream.write(buffer, 0, len)
            total += len
            println("progress   $total   fileLength=$fileLength")
            listener.onRequestProgress(total, fileLength, total >= fileLength)
        }

        outstream.write(foot)

        // Reading responseCode waits for the server's reply to the fully written body.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {

            inputReader = InputStreamReader(conn.inputStream, "UTF-8")
            responseReader = BufferedReader(inputReader)
            val s = StringBuilder()
            while (true) {
                val line = responseReader.readLine() ?: break
                // The response lines are joined with their line breaks dropped.
                s.append(line)
            }
            val resp = s.toString()
            println("识别结果:$resp")
            result.complete( true to resp)
        } else {
            val connResponseMessage = conn.responseMessage
            println("网络上传失败:" + conn.responseCode + "   message=$connResponseMessage")
            result.complete(false to ("网络上传失败:" + conn.responseCode + "-" + connResponseMessage))
        }
    } catch (e: Exception) {
        // Catching here means the deferred is always completed, so a caller waiting in awaitResult
        // gets a false result instead of waiting indefinitely.
        e.printStackTrace()

        result.complete(false to "error = $e")
        println("网络上传失败:$e")
    } finally {
        // Each close has its own try, so a failing close does not skip the rest, and the
        // connection is disconnected last.
        try {
            responseReader?.close()

        } catch (e: IOException) {

            e.printStackTrace()
        }
        try {
            inputReader?.close()
        } catch (e: IOException) {

            e.printStackTrace()
        }
        try {
            outstream?.close()
        } catch (e: IOException) {

            e.printStackTrace()
        }

        try {
            instream?.close()
        } catch (e: IOException) {

            e.printStackTrace()
        }

        conn?.disconnect()
    }
}
