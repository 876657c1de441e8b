/*
 * Turns the camera's XML file listing into a list of Media objects. convert parses the text as XML
 * and passes each file element to parseMedia. parseMedia sorts the entry by its extension and
 * builds its URLs by putting host in front of the listed path. It then reads the size, format and
 * time child tags. For names that start with REC, it works out the duration again from the start
 * stamp in the name and the parsed time.
 */
package app.camera

import app.api.HttpClient
import app.dvr.DvrLog
import com.drameria.acase.bean.Media
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import java.io.File
import java.text.SimpleDateFormat

class MediaListParser(val  host:String) :
    HttpClient.Converter<List<Media>> {
    /**
     * Parses the text of a time tag, using the default locale and time zone.
     */
    private val  dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")


    // 1 for images, 2 for videos, -1 for anything else
    fun mediaType(path:String):Int{
        // The text after the last dot is lowercased before matching, so "A.JPG" gives 1; a path
        // with no dot is matched as a whole and gives -1.
        return when(path.substringAfterLast(".").lowercase()){
            "jpg"->1
            "mp4"->2
            "ts"->2
            "mov"->2
            else->-1
        }
    }

    fun parseTime(date:String):Long{
        return try {
            // Any parse failure gives 0, and parseMedia then keeps the format duration instead of
            // recomputing it.
            dateFormat.parse(date.trim()).time
        } catch (e: Exception) {
            0L
        }
    }

    fun fileName(path: String):String{
        // With '/' as separator, ".../DCIM/x.mp4" gives "x.mp4"; a path with no separator is
        // returned unchanged.
        return path.lastIndexOf(File.separatorChar).let {
            if (it <0){
                path
            }else{
                path.substring(it+1)
            }
        }
    }

    /**
     * Reads the start stamp held in the first two hyphen-separated parts of a REC file name.
     */
    private val fileNameFormat = SimpleDateFormat("yyyyMMdd-HHmmss")
    /**
     * Returns null for extensions that mediaType rejects, and convert skips those entries.
     */
    fun parseMedia(element: Element):Media?{
        val path = element.getElementsByTag("name").text()
        val type = mediaType(path)
        if (type == -1){
            return  null
        }

        val media = Media()
        val videoPath = host+path
        media.path = videoPath
        media.title = videoPath
        media.fileName = fileName(videoPath)
        media.mediaType = type
        // Videos get a separate thumbnail URL, while images use their own URL as the thumbnail.
        media.thumbPath = if (media.mediaType == 2){
            host + thumbPath(path)
        }else{
            media.title
        }

        // Only direct children are read, and a repeated tag overwrites the value set before it.
        for (tag in element.children()){
            when(tag.tagName()){
                "size"-> {
                    media.size = tag.text().toLongOrNull() ?: 0L
                }
                "format"->{
                    // The time attribute is raised to at least 1 and then truncated, so "12.7"
                    // gives 12, and a missing or non-numeric value gives 1.
                    media.duration = (tag.attr("time").toFloatOrNull() ?: 0.1f).coerceAtLeast(1.0f).toInt()
                }
                "time"->{
                    val time = tag.text()
                    media.createTime = parseTime(time)
                }
            }
        }
        var list = media.fileName.split("-")
        // The name must split into exactly three hyphen parts; any other shape keeps the format
        // duration.
        if (media.fileName.startsWith("REC") && list.size == 3){
            try {
                // replace removes every "REC" in the stamp, not only the prefix.
                var start = "${list[0]}-${list[1]}".replace("REC","")
                // SimpleDateFormat.parse throws on an unparseable stamp, and the catch below then
                // keeps the earlier duration.
                var startTime = fileNameFormat.parse(start)?.time ?: -1L
                if (startTime != -1L && media.createTime > 0L){
                    // The result is in whole seconds, so a createTime 90 500 ms after the start
                    // gives 90.
                    media.duration = ((media.createTime-startTime)/1000).toInt()
                    DvrLog.appendLog("  media.duration=${media.duration} startTime=$startTime  end=${media.createTime} ",false)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }



        }
        return  media
    }

    /**
     * "/sd/a.mp4" drops its first segment and becomes "/thumb/a.mp4", while "/mnt/x.mp4" keeps its
     * path and becomes "/thumb/mnt/x.mp4". "sd/a.mp4" becomes "/thumb/a.mp4", and "a.mp4", with no
     * slash, also becomes "/thumb/a.mp4".
     */
    fun thumbPath(name:String) :String{
        val prefix = "/thumb"
        var path = name
        if (! path.startsWith("/mnt")){
            path = if (path.startsWith("/")){
                path.indexOf("/", startIndex = 1).let {
                    if (it != -1){
                        path.substring(it)
                    }else{
                        path
                    }
                }
            }else{
                "/" + path.substringAfter("/")
            }
        }
        return "$prefix$path"
    }

    override fun convert(content: String?): List<Media> {
        if (content == null) return emptyList()
        val root = Jsoup.parse(content, "", Parser.xmlParser())
        // A photo listing is detected by a raw text search for the Photo tag, without using the
        // parsed tree.
        val isPhoto = content.indexOf("<Photo>", 0) != -1
        val list = ArrayList<Media>()
        val files = root.getElementsByTag("file")
        val amount = root.getElementsByTag("amount").text().toIntOrNull() ?: -1
        // When the amount tag is missing or non-numeric and there are no file entries, the result
        // is a single default Media.
        if (amount < 0 && files.isEmpty()){
            list.add(Media())
        }
        for (file in files) {
            val media = parseMedia(file) ?: continue
            if (media.mediaType == 2 && isPhoto) {
                // a video inside a photo listing discards the whole result
                return emptyList()
            }
            list.add(media)
        }
        return list
    }
}
