/*
 * Flattens an XML reply into a string map using Android's pull parser. Most elements map their
 * name to their text. Cmd texts are gathered in one list and Status and Value texts in another,
 * then paired by position so each command code becomes a key for its status or value. Function
 * elements are skipped. A parse error is logged, and the entries gathered before it are returned.
 */
package app.parser

import android.util.Xml
import app.api.HttpClient
import app.dvr.DvrLog
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * xml解析器
 */
open class XmlResponseParser : HttpClient.Converter<Map<String,String>> {

    override fun convert(content: String?): Map<String, String> {
        return parseXml(content)
    }

    /**
     * 根据xml串解析
     */
    fun parseXml(xmlString: String?): Map<String, String> {

        val infoMap = hashMapOf<String, String>()
        // Null or empty input returns an empty map.
        if (xmlString == null || xmlString.isEmpty()) return infoMap

        try {
            val pkids = arrayListOf<String>()
            val status = arrayListOf<String>()
            val parser = Xml.newPullParser() // XmlPull解析器
            parser.setInput(StringReader(xmlString))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // The name is null for non-tag events, but it is only read on START_TAG.
                val nodeName = parser.name
                //解析每个节点的类型
                when (eventType) {
                    /**当解析的元素是标签开始位置*/
                    XmlPullParser.START_TAG -> {

                        if (nodeName == "Cmd") {

                            pkids.add(parser.nextText())
                        } else if (nodeName == "Status") {

                            status.add(parser.nextText())
                        } else if (nodeName == "Value") {

                            status.add(parser.nextText())
                        } else if (nodeName == "Function") {
                            // Function 节点不记录
                        } else {
                            DvrLog.logd(" child  nodeName=$nodeName ")
                            // A repeated element name overwrites the earlier value, so the last
                            // one wins. An element with child elements makes nextText throw, which
                            // ends parsing through the catch.
                            infoMap[nodeName] = parser.nextText()
                        }
                    }
                }
                // After nextText the parser sits on the END_TAG, so next moves past it.
                eventType = parser.next()
            }
            // 还要将pkid对应的值放入到键值对中去

            if (pkids.size < status.size) {
                // Pairing stops at the shorter list. For example, with Cmds "12" and "13" and a
                // single Status "-1", only "12" maps to "-1".
                for (i in pkids.indices) {
                    infoMap[pkids[i]] = status[i]
                }
            } else {
                for (i in status.indices) {
                    infoMap[pkids[i]] = status[i]
                }
            }
            DvrLog.logd(" child  map=${infoMap}")
        } catch (e: Exception) {
            e.printStackTrace()
            DvrLog.logd(" child  e=$e")
        }
        return infoMap
    }
}
