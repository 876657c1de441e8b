/*
 * Turns a listing of File elements into Media items, reading each file's path, attr, size, time
 * and name. Files whose extension is not jpg, mp4, mov or ts are dropped, and every other file
 * gets URLs built under host. The list comes back in reverse document order, and any exception,
 * such as an unparseable time or a File without a name element, makes the whole result an empty
 * list.
 */
package app.parser

import app.api.HttpClient
import com.drameria.acase.bean.Media
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import java.text.SimpleDateFormat

class MediaListParser(host:String) : HttpClient.Converter<List<Media>> {
    private val dateFormat2 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
    private val host=host

    override fun convert(content: String?): List<Media> {
        if (content.isNullOrEmpty()) return emptyList()

        return try {
            val doc = Jsoup.parse(content)
            val videos =  mutableListOf<Media>()

            for (item in doc.select("File")) {

                val fPath = item.getElementText("fpath")
                val thumb = item.getElementText("thumbnail")

                // A file counts as an event when attr is "33" or its path contains "event" in any
                // case; the flag sets both the video type and selected.
                val isEvent = item.getElementText("attr") == "33" || fPath.contains("event", ignoreCase = true)

                // The type comes from the text after the last dot, ignoring case: "A:\EVENT\c.MP4"
                // gives 3, a plain .mov gives 2 and .jpg gives 1.
                val type = when (fPath.substringAfterLast(".").lowercase()) {
                    "jpg" -> 1
                    "mp4", "mov", "ts" -> if (isEvent) 3 else 2
                    else -> 0
                }

                if (type == 0) continue // skip unsupported file types

                val cleanPath = fPath.replace("A:", "").replace("\\", "/")
                val size = item.getElementText("size")

                val timeStr = item.getElementText("time")
                val createTime = if (timeStr.isNotEmpty()) {
                   dateFormat2.parse(timeStr).time
                } else 0L

                videos.add(
                    Media().apply {
                        selected = isEvent
                        mediaType = type
                        title = fPath
                        path = host + cleanPath

                        var cleanTitle = path.split("/")
                        this.size = size.toLongOrNull() ?: 0L
                        this.createTime = createTime
                        thumbPath = path+"?custom=1&cmd=4001"

                       var   file_name= item.selectFirst("name")!!.text()
                        fileName = file_name
                    }
                )
            }
            videos.reverse()
            videos
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
    private fun Element.getElementText(cssQuery: String): String {
        return selectFirst(cssQuery)?.text() ?: ""
    }
}
