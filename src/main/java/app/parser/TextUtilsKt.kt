package app.parser

/**
 * 取出开始字符串和结束字符串中间的字符串。
 *
 * 如果无法获取结果，则返回空串。
 */
fun String.substringBetween(start: String, end: String): String {
    // End is searched from where start ends, so an earlier end is ignored; "a[b]" with "[" and
    // "]" gives "b".
    val startPosition = indexOf(start)
    if (startPosition == -1) return ""
    val endPosition = indexOf(end, startPosition + start.length)
    if (endPosition == -1) return ""
    return substring(startPosition + start.length, endPosition)
}


/**
 * 将Response的内容包装为AttributeList。
 */
fun CommonProtocol.Response.wrapResult(): CommonProtocol.AttributeList {
    return CommonProtocol.AttributeList(content)
}
