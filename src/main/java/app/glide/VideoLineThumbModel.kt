/*
 * Identifies one video for Glide, with equality and hashing based on both name and path so it can
 * serve as a cache key.
 */
package app.glide

/**
 * 自定义模型类，包含视频文件信息
 * 用于 Glide 缩略图加载
 */
data class VideoLineThumbModel (
    /** 视频文件名 */
    val fileName: String,
    /** 视频文件路径 */
    val filePath: String
) {
    override fun equals(other: Any?): Boolean {
        // A model with an empty path is unequal to everything, itself included, so it never
        // matches a cached entry.
        if (filePath.isEmpty()) return false
        return (other as? VideoLineThumbModel)?.filePath == filePath && (other as? VideoLineThumbModel)?.fileName == fileName
    }
    override fun hashCode(): Int {
        // Equal models produce identical toString text, so their hashes agree.
        return if (filePath.isEmpty()) 0 else toString().hashCode()
    }
    override fun toString(): String {
        return "VideoLineThumbModel(fileName='$fileName', filePath='$filePath')"
    }
}
