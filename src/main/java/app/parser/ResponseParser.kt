/*
 * Turns raw reply text into a CommonProtocol.Response with a status code. It also offers static
 * helpers that read a single integer tag value from such text. convert simply delegates to
 * parseSource.
 */
package app.parser

import app.api.HttpClient

/**
 * [CommonProtocol.Response]的解析器
 */
class ResponseParser : HttpClient.Converter<CommonProtocol.Response> {

    /**
     * 解析
     */
    override fun convert(content: String?): CommonProtocol.Response {
        return parseSource(content)
    }


    fun parseSource(content: String?): CommonProtocol.Response {
        // Null content gives empty text with status -1.
        if (content == null) return CommonProtocol.Response("", -1)
        // Text that is not XML is kept as is, but its status is -1.
        if (!content.startsWith("<?xml")) return CommonProtocol.Response(content, -1)


        // 只保留负数状态码，其余视为 0
        val status = content.substringBetween("<Status>", "</Status>").toIntOrNull()?.takeIf { it < 0 } ?: 0
        // Adjacent tags separated by a single space are put on separate lines.
        return CommonProtocol.Response(content.replace("> <", ">\n<"), status)
    }

    companion object {
        /**
         * Each helper returns -1 for null or empty input and when the tag text is not an integer.
         * Unlike parseSource, positive values are kept.
         */
        @JvmStatic
        fun parseCmdCode(content: String?): Int {
            if (content == null || content.isEmpty()) return -1
            return content.substringBetween("<Cmd>", "</Cmd>").toIntOrNull() ?: -1
        }

        @JvmStatic
        fun parseStatusCode(content: String?): Int {
            if (content == null || content.isEmpty()) return -1
            return content.substringBetween("<Status>", "</Status>").toIntOrNull() ?: -1
        }

        @JvmStatic
        fun parseValueCode(content: String?): Int {
            if (content == null || content.isEmpty()) return -1
            return content.substringBetween("<Value>", "</Value>").toIntOrNull() ?: -1
        }
    }

}
