/*
 * Converts a newline-separated CGI reply into a CgiResult. parseResultCode chooses the code from
 * the first lines. Only a code of 0 makes convert collect the key=value lines into a data map. A
 * null or empty body gets a result without data, and so does any non-zero code.
 */
package app.camera

import app.api.HttpClient
import app.camera.MsProtocol.CgiResult

class ResponseConverter : HttpClient.Converter<CgiResult> {

    // 前 5 行中出现 OK/ok 视为成功，否则取首行的数字作为错误码
    fun parseResultCode(parts: List<String>): Int {
        // A reply of fewer than two lines is an error even if it reads "OK".
        if (parts.size < 2) return -1
        if(parts[0]=="709") return -1
        // getOrNull ends the scan early when there are fewer than five lines.
        loop@for (i in 0..4) {
            val rawCode = parts.getOrNull(i) ?: break@loop
            when (rawCode) {
                "OK", "ok" -> return 0
            }
        }
        // 容错：尝试解析数字（如 "200"->200）
        return parts.getOrNull(0)?.toIntOrNull() ?: -1  // 解析失败默认错误码
    }

    override fun convert(content: String?): CgiResult {
        if (content == null || content.isEmpty()) {
            return CgiResult(-1)  // 无效响应=错误码，无data
        }

        val parts = content.split("\n")
        val code = parseResultCode(parts)
        println("=============onConvert code=${code}")

        // code=0=成功，解析data
        if (code == 0) {
            // A success with no '=' anywhere in the body carries no map.
            if (!content.contains("=")) {
                return CgiResult(code)  // 成功但无数据
            }
            // 成功且有数据：解析key=value为Map
            val dataMap = mutableMapOf<String, String>()
            parts.forEach { line ->
                if (line.contains("=")) {
                    val keyValue = line.split("=")
                    // A line such as "a=b=c" splits into three parts and is skipped. The key is
                    // trimmed and the value is kept as it is.
                    if (keyValue.size == 2) {
                        dataMap[keyValue.first().trim()] = keyValue.last()
                    }
                }
            }
            return CgiResult(code, dataMap)
        } else {
            // 错误：code=其他，无data
            return CgiResult(code)
        }
    }
}
