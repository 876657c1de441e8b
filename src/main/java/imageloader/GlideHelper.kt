package imageloader

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** Entry point of the image loader: the request manager for a context. */
object GlideHelper {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
