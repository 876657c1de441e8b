/*
 * Configures the app's Glide setup. A custom loader turns VideoLineThumbModel values into
 * InputStreams, and URL loads go through an OkHttp client that retries on connection failure.
 */
package com.drameria.common.glide

import android.content.Context
import app.glide.VideoLineThumbModel
import app.glide.VideoThumbLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream

/**
 * Glide加载
 */
@GlideModule
class GlideLoader : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(
            VideoLineThumbModel::class.java,
            InputStream::class.java,
            VideoThumbLoader.VideoThumbLoaderFactory()
        )
        val build = createOptions()
        val okHttpUrlLoader = OkHttpUrlLoader.Factory(build)
        // Unlike append, replace removes the default GlideUrl loaders, so network fetches use this
        // client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, okHttpUrlLoader)
        super.registerComponents(context, glide, registry)
    }

    fun createOptions(): OkHttpClient {
        // Builds from a fresh default client, so only retryOnConnectionFailure differs from the
        // OkHttp defaults.
        val builder: OkHttpClient = OkHttpClient()
        return builder.newBuilder().retryOnConnectionFailure(true).build()
    }

}
