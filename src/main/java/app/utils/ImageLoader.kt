/*
 * Loads a path into an ImageView with Glide while bypassing memory and disk caches, so each call
 * reads the path afresh.
 */
package app.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.drameria.acase.R
import com.bumptech.glide.signature.ObjectKey

fun ImageView.loadImage(path: String, isPreview: Boolean = false) {
    // Clearing first cancels any earlier request on a reused view so it cannot overwrite this one.
    Glide.with(this).clear(this)

    val requestBuilder = Glide.with(this)
        .load(path)
        .signature(ObjectKey(path))
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)

    if (isPreview) {
        requestBuilder.into(this)
    } else {
        // Non-preview loads show the placeholder shape while loading and on error, crop to fill,
        // and skip the fade.
        requestBuilder
            .placeholder(R.drawable.shape_thumb_holder_bg)
            .error(R.drawable.shape_thumb_holder_bg)
            .centerCrop()
            .dontAnimate()
            .into(this)
    }
}
