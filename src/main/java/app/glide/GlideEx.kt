/*
 * Glide and Fresco extension helpers that load images into views and save a remote image to disk.
 * downloadBitmapToFile suspends until a Glide bitmap target fails, is cleared, or hands its bitmap
 * to a shared cached thread pool. On that pool, saveBitmap writes a PNG into the external cache
 * and completes the same CompletableDeferred. loadVideoFramePreview extracts a frame on
 * Dispatchers.IO and sets it on the main thread, while loadVideoThumbnail passes a
 * VideoLineThumbModel to Glide so the custom loader extracts the frame.
 */
package app.glide

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drameria.acase.R
import com.facebook.drawee.view.SimpleDraweeView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 保存图片用的线程池，首次使用时创建 */
var executor: ExecutorService? = null

/**
 * There are three possible results: the bitmap with its saved absolute path, the bitmap with an
 * empty path when the write fails, or null with an empty path when Glide fails or clears the load.
 */
suspend fun Context.downloadBitmapToFile(
    path: String,
    saveName: String
): Pair<Bitmap?, String> {
    // Bridges Glide's callbacks to the suspended caller. Only onLoadFailed, onLoadCleared or
    // saveBitmap complete it.
    val completableDeferred = CompletableDeferred<Pair<Bitmap?, String>>()
    // A CustomTarget built with no size asks Glide for the original size. CompletableDeferred
    // keeps only its first completion, so any later callback after a finished save is ignored.
    Glide.with(this)
        //强制glide加载url为asBitmap。
        .asBitmap()
        .load(path)
        .centerCrop()
        .into(object : CustomTarget<Bitmap?>() {
            //图片准备就绪的时候
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap?>?
            ) {
                // The pool is created on the first ready bitmap and shared by every later call.
                // This keeps PNG encoding and the file write off Glide's main-thread callback.
                if (executor == null) {
                    //创建一个可缓存的线程池
                    executor = Executors.newCachedThreadPool()
                }
                //子线程保存
                executor?.execute(
                    Runnable {
                        saveBitmap(
                            this@downloadBitmapToFile,
                            saveName,
                            resource,
                            completableDeferred
                        )
                    }
                )
            }

            //图片加载取消的时候
            override fun onLoadCleared(placeholder: Drawable?) {
                // If this fires before the background save completes, the caller gets null and an
                // empty path, because the first completion wins.
                completableDeferred.complete(null to "")
            }

            //图片加载失败的时候
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                //加载失败返回空
                completableDeferred.complete(null to "")
            }
        })
    //等待保存结果
    return completableDeferred.await()
}

/**  保存图片，通过completableDeferred返回图片和绝对路径 */
private fun saveBitmap(
    context: Context,
    saveName: String,
    resource: Bitmap,
    completableDeferred: CompletableDeferred<Pair<Bitmap?, String>>
) {
    //保存到外部缓存目录
    val dir = context.externalCacheDir
    // The file goes into externalCacheDir under saveName, and FileOutputStream overwrites any
    // existing file with that name.
    val fileName = File(dir, saveName)
    try {
        // use closes the stream even if compress throws, and the quality value 100 has no effect
        // on lossless PNG.
        FileOutputStream(fileName).use { out ->
            resource.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
        }
        completableDeferred.complete(resource to fileName.absolutePath)
    } catch (e: Exception) {
        e.printStackTrace()
        // A failed write still returns the decoded bitmap, but with an empty path, so callers must
        // check the path before using the file.
        completableDeferred.complete(resource to "")
    }
}

fun ImageView.loadImageWithPlaceholder(path: String) {
    // The same shape drawable shows while loading and on error, and dontAnimate makes the result
    // replace it without a crossfade.
    Glide.with(this)
            .load(path)
           .placeholder(R.drawable.shape_thumb_holder_bg)
           .error(R.drawable.shape_thumb_holder_bg)
            .centerCrop()
        .dontAnimate()
            .into(this)
}

fun ImageView.loadImagePreview(path: String) {
    println("============ loadImagePreview path=$path")
    // RESOURCE keeps only the decoded, transformed image in the disk cache, not the original
    // source data.
    Glide.with(this)
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(this)
}

fun SimpleDraweeView.loadDemoLogo(path: String) {
    setImageURI(Uri.parse("https://raw.githubusercontent.com/facebook/fresco/gh-pages/static/logo.png"))
}

fun ImageView.loadVideoFramePreview(path: String) {
    //协程开启异步任务避免阻塞线程
    GlobalScope.launch {
        // The retriever work runs on the IO dispatcher, and because the launch is in GlobalScope
        // it is not cancelled along with the view.
        withContext(Dispatchers.IO) {
            var bitmap: Bitmap? = null
            val media = MediaMetadataRetriever()
            try {
                //设置视频路径
                media.setDataSource(path, HashMap())
                // frameAtTime picks a representative frame and may return null. Only
                // RuntimeException is caught, and in that case bitmap stays null.
                bitmap = media.frameAtTime
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } finally {
                media?.release()
                //在主线程更新数据
                withContext(Dispatchers.Main) {
                    // The view changes only when a frame was obtained; otherwise it keeps its
                    // current image.
                    bitmap?.let { setImageBitmap(it) }
                }
            }
        }
    }
}

@SuppressLint("CheckResult")
fun ImageView.loadVideoThumbnail(path: String, name: String) {
    // Glide looks up a ModelLoader for VideoLineThumbModel, and the model's equals and hashCode
    // decide whether this thumbnail is a cache hit.
    Glide.with(context)
        .load(VideoLineThumbModel(name, path))
        .centerCrop()
        .into(this)
}
