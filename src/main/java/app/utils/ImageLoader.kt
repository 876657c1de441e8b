package app.utils

import android.widget.ImageView
import app.glide.GlideHelper
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.drameria.acase.R
import z4.e_2

fun ImageView.loadImage(path: String, isPreview: Boolean = false) {
    GlideHelper.with(this).z(this)

    // With DiskCacheStrategy.NONE nothing from this request is written to Glide's disk cache.
    val requestBuilder = GlideHelper.with(this)
        .load(path)
        .S0(e_2(path))
        .V0(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)

    // Preview requests skip the holder drawable and the extra builder calls.
    if (isPreview) {
        requestBuilder.D1(this)
    } else {
        requestBuilder
            .K0(R.drawable.shape_thumb_holder_bg)
            .A(R.drawable.shape_thumb_holder_bg)
            .i()
            .v()
            .D1(this)
    }
}
