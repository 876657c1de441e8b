/*
 * Turns an XML file listing into Media entries, reading path, thumbnail, attr, size, time and name
 * from each File element. Only jpg and video extensions are kept, and their paths are prefixed
 * with host. The kept list is reversed before it is returned, and empty input or any exception
 * gives an empty list.
 */
package app.parser

import app.api.HttpClient
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import java.text.SimpleDateFormat
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * 获取到的文件列表响应结果值转换
 */
internal class MediaListConverter(val host: String) : HttpClient.Converter<List<Media>> {
    /**
     * Turns the File/time text into epoch milliseconds in the default time zone.
     */
    val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

    override fun convert(content: String?): List<Media> {
        if (content.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            val infos = Jsoup.parse(content).select("File")
            val files = arrayListOf<Media>()
            infos.forEach { info ->
                //fpath,取值，File/fpath
                val fpath = info.selectText("fpath")
                val thumbnail = info.selectText("thumbnail")
                // An attr value of 33 marks an emergency entry; it sets the selected flag and
                // makes videos type 3.
                val isEmergency = info.selectText("attr") == "33"

                //扩展名，取自fpath
                val ext = fpath.substringAfterLast(".").lowercase()
                // Type 1 is photo, 2 video, 3 emergency video, and 0 is skipped; e.g. a path
                // ending in .MP4 lowercases to mp4 and gives 2 unless attr is 33.
                val type = when (ext) {
                    "jpg" -> 1
                    "ts", "mp4", "mov" -> when (isEmergency) {
                        true -> 3 // 视频_紧急
                        else -> 2 //视频
                    }

                    else -> 0
                }
                if (type != 0) {
                    // Drops the A: prefix and turns backslashes into slashes so the path can
                    // follow host.
                    fun convertPath(path: String): String {
                        return path.replace("A:", "")
                            .replace("\\", "/")
                    }

                    val path = convertPath(fpath)

                    //thumbnail, 取值，File/thumbnail
                    val thumbnailPath = convertPath(thumbnail)
                    //size, 取值，File/size
                    val fileSize = info.selectText("size")
                    //time, 取值，File/time
                    val createTime = info.selectText("time").let {
                        // Missing time gives 0, while unparseable text throws and empties the
                        // whole result.
                        if (it.isNotEmpty()) dateFormat.parse(it).time else 0L
                    }

                    val media = Media()
                    files.add(media)
                    media.selected = isEmergency
                    media.mediaType = type
                    media.title = fpath
                    media.path = "$host$path"
                    //文件名
                    media.path.split("/")
                    // A missing or non-numeric size becomes 0.
                    media.size = fileSize.toLongOrNull() ?: 0L
                    media.createTime = createTime
                    media.thumbPath = "$host$thumbnailPath"
                    // A File without a name element throws here, which discards every entry parsed
                    // so far.
                    media.fileName = info.selectFirst("name")!!.text()

                }
            }
            files.reverse()
            files
        } catch (e: Exception) {
            e.printStackTrace()
            DvrLog.logInfo("HiSiMediaFileResponseConverter onConvert ==================== $e")
            return emptyList()
        }
    }

    /**
     * Text of the first match, or an empty string when no child matches.
     */
    fun Element.selectText(cssQuery: String): String {
        return selectFirst(cssQuery)?.text() ?: ""
    }

}
