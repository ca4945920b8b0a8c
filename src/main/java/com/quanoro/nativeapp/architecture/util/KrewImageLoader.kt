/*
 * Wraps one Coil ImageLoader with a memory cache of 20 percent of available app memory and a 256
 * MiB disk cache (268,435,456 bytes) under the cache directory. It also adds decoders for animated
 * images and video frames. load binds cached requests to an ImageView, while prefetch fills the
 * caches without any view.
 */
package com.quanoro.nativeapp.architecture.util

import android.content.Context
import android.os.Build
import android.widget.ImageView
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.videoFrameMillis

class KrewImageLoader(context: Context) {
    private val appContext = context.applicationContext
    val coil = ImageLoader.Builder(context.applicationContext)
        .memoryCache { MemoryCache.Builder(context).maxSizePercent(0.20).build() }
        .diskCache { DiskCache.Builder().directory(context.cacheDir.resolve("coil_v2")).maxSizeBytes(256L * 1024 * 1024).build() }
        .components {
            // ImageDecoderDecoder requires API 28 (P), so older devices fall back to GifDecoder.
            add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ImageDecoderDecoder.Factory() else GifDecoder.Factory())
            add(VideoFrameDecoder.Factory())
        }
        .respectCacheHeaders(false)
        .crossfade(false)
        .build()

    fun load(view: ImageView, data: Any?, thumbnail: Any? = null, videoFrameMs: Long? = null) {
        coil.enqueue(ImageRequest.Builder(view.context).data(data).target(view).apply {
            memoryCachePolicy(CachePolicy.ENABLED)
            diskCachePolicy(CachePolicy.ENABLED)
            networkCachePolicy(CachePolicy.ENABLED)
            // The thumbnail's string form is used as a memory-cache key, so an already cached
            // thumbnail shows as the placeholder while the full image loads.
            if (thumbnail != null) placeholderMemoryCacheKey(thumbnail.toString())
            if (videoFrameMs != null) videoFrameMillis(videoFrameMs)
        }.build())
    }

    fun prefetch(data: Any?) {
        if (data != null) coil.enqueue(ImageRequest.Builder(appContext).data(data).build())
    }
}
