/*
 * Describes a media file by path, name, size, thumbnail, creation time, duration, type, Uri and
 * selection state. It exposes these through MediaItem, sorts by creation time and travels as a
 * Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes them,
 * ending with the Uri, so the two must change together. A human-readable size string is formatted
 * once and cached. The cache is parcelled too, so a copy keeps the text formatted before it was
 * sent.
 */
package com.drameria.acase.bean

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.format.Formatter

class Media() : Comparable<Media>,MediaItem {

    var path: String = ""//源media路径

    var title: String = ""//源media名

    var size: Long = 0 //源media文件大小

    var thumbPath: String = ""//源media缩略图

    var createTime: Long = 0 //源media文件创建时间

    var duration: Int = 0 //源media时长

    var parentPath: String = ""//源media父路径

    var fileName: String = ""

    var uri: Uri? = null

    /**
     * Starts at -1. Only the value 1 counts as non-video, so an unset type is reported as video.
     */
    var mediaType: Int = -1

    var selected: Boolean = false

    /**
     * Empty means "not yet formatted"; getSize fills it on first use.
     */
    private var sizeText = ""

    /**
     * Null strings read from the parcel fall back to "" so the non-null properties stay valid.
     */
    constructor(parcel: Parcel) : this() {
        path = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        size = parcel.readLong()
        thumbPath = parcel.readString() ?: ""
        createTime = parcel.readLong()
        duration = parcel.readInt()
        parentPath = parcel.readString() ?: ""
        fileName = parcel.readString() ?: ""
        mediaType = parcel.readInt()
        // selected travels as a byte, and any non-zero value means true.
        selected = parcel.readByte().toInt() != 0
        sizeText = parcel.readString() ?: ""
        uri = parcel.readParcelable<Uri?>(Uri::class.java.classLoader)
    }


    override fun toString(): String {
        return "[path=$path , size=$size , thumbUrl=$thumbPath , type=$mediaType ," +
                "date=$createTime]"
    }

    override fun getMediaItemCreateTime(): Long = createTime

    override fun getMediaItemDuration(): Int = duration

    override fun getMediaItemFileName(): String = fileName

    override fun getMediaItemPath(): String = path

    override fun getMediaItemThumbPath(): String = thumbPath

    /**
     * The URL is the same string as the path.
     */
    override fun getMediaItemUrl(): String = path

    override fun getMediaItemUri(): Uri?=uri

    override fun isMediaItemVideo(): Boolean = mediaType != 1

    /**
     * Formats once with the platform file-size formatter and returns the cached text after that,
     * even if size changes later.
     */
    override fun getSize(context: Context): String {
        if (sizeText.isEmpty()) {
            sizeText = Formatter.formatFileSize(context, this.size)
        }
        return sizeText
    }

    /**
     * Orders by createTime ascending, so sorting a list puts the oldest media first. Equal times
     * compare as 0.
     */
    override fun compareTo(other: Media): Int {
        return if (createTime > other.createTime) 1 else if (createTime < other.createTime) -1 else 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeLong(size)
        dest.writeString(thumbPath)
        dest.writeLong(createTime)
        dest.writeInt(duration)
        dest.writeString(parentPath)
        dest.writeString(fileName)
        dest.writeInt(mediaType)
        dest.writeByte(if (selected) 1 else 0)
        dest.writeString(sizeText)
        dest.writeParcelable(uri,flags)
    }

    companion object {
        @JvmField
        val CREATOR = MediaCreator()
    }

    class MediaCreator : Parcelable.Creator<Media> {

        override fun createFromParcel(source: Parcel): Media {
            return Media(source)
        }

        override fun newArray(size: Int): Array<Media?> {
            return Array<Media?>(size) { null }
        }
    }
}
