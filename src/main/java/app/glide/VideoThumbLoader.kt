/*
 * Lets Glide turn a VideoLineThumbModel into image data. The factory builds a loader, which pairs
 * an ObjectKey over the model with a fetcher. The fetcher extracts one video frame with
 * MediaMetadataRetriever and returns it as an in-memory PNG stream. Glide decodes that stream like
 * any other image and afterwards calls cleanup to close it.
 */
package app.glide

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.HashMap

/**
 * Glide 视频缩略图加载器
 * 为Glide配置自定义缓存键和缩略图获取模型
 */
class VideoThumbLoader : ModelLoader<VideoLineThumbModel, InputStream> {
    override fun buildLoadData(
        model: VideoLineThumbModel,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        // ObjectKey relies on the model's equals and hashCode, so two models with the same name
        // and path share one cached result.
        return ModelLoader.LoadData<InputStream>(
            ObjectKey(model),
            VideoThumbFetcher(model.fileName, model.filePath)
        )
    }

    override fun handles(model: VideoLineThumbModel): Boolean {
        // Every model is accepted here; an empty path is rejected later, inside loadData.
        return true
    }

    /**
     * 缩略图获取器
     * 从视频流中获取视频的预览图作为缩略图
     */
    class VideoThumbFetcher
        (private val fileName: String, private val filePath: String
    ) : DataFetcher<InputStream> {
        private var stream: InputStream? = null
        override fun cleanup() {
            try {
                // Setting the field to null makes a second cleanup call do nothing.
                if (stream != null) {
                    stream!!.close()
                    stream = null
                }
            } catch (e: Exception) {
                // 忽略
            }
        }

        override fun cancel() {
        }

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream?>) {
            val video = filePath
            if (video.isEmpty()) {
                callback.onLoadFailed(java.lang.Exception("缩略图获取：filePath为空"))
                return
            }

            val media = MediaMetadataRetriever()
            try {
                //设置视频路径
                media.setDataSource(video, HashMap())
                // When no frame is available, bitmap is null and nothing is written, so Glide
                // receives a zero-byte stream.
                var bitmap = media.frameAtTime
                val output = ByteArrayOutputStream()
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, output)
                // The whole PNG is held in memory, and the stream is kept in the field so that
                // cleanup can close it.
                stream = ByteArrayInputStream(output.toByteArray())
                callback.onDataReady(stream)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                // Only IllegalArgumentException, such as from an unusable data source, is reported
                // through onLoadFailed; other runtime exceptions propagate out of loadData.
                callback.onLoadFailed(java.lang.Exception("缩略图获取：error =" + e))
            } finally {
                // release runs on every path once the retriever exists, including the failure
                // branch.
                media.release()
            }
        }

        override fun getDataSource(): DataSource {
            return DataSource.REMOTE // 数据来自远程（或文件系统），而不是Glide的缓存
        }

        override fun getDataClass(): Class<InputStream> {
            return InputStream::class.java
        }
    }

    /**
     * 模型加载工厂
     * 用于创建 VideoThumbLoader 实例
     */
    class VideoThumbLoaderFactory : ModelLoaderFactory<VideoLineThumbModel, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<VideoLineThumbModel, InputStream> {
            // Each build returns a fresh stateless loader, so teardown has nothing to release.
            return VideoThumbLoader()
        }

        override fun teardown() {
        }
    }
}
