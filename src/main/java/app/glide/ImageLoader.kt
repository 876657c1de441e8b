package app.glide

import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The app's entry to Glide (the generated API's GlideApp.with). */
object ImageLoader {
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)
}
