/*
 * Builds ExoPlayer instances that load media through one shared disk cache. Requests pass through
 * a CacheDataSource whose upstream is DefaultDataSource over an HTTP factory that follows
 * cross-protocol redirects. The cache is a SimpleCache created on first use, capped at 256 MB with
 * least-recently-used eviction. Every player and hasCachedBytes share that one instance.
 */
package com.quanoro.nativeapp

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

@OptIn(UnstableApi::class)
object KrewMediaPlayer {
    private const val VIDEO_CACHE_BYTES = 256L * 1024L * 1024L

    /**
     * Paired with the synchronized cache() so that one instance is created; Media3 allows only one
     * SimpleCache per directory at a time.
     */
    @Volatile private var videoCache: SimpleCache? = null

    fun create(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("Krew-Android")
        val sourceFactory = DefaultDataSource.Factory(appContext, httpFactory)
        val cacheFactory = CacheDataSource.Factory()
            .setCache(cache(appContext))
            .setUpstreamDataSourceFactory(sourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(appContext)
                    .setDataSourceFactory(cacheFactory),
            )
            .build()
    }

    /**
     * True when any span is stored under url as the cache key; any exception, including a failure
     * to create the cache, yields false.
     */
    fun hasCachedBytes(context: Context, url: String): Boolean =
        runCatching { cache(context.applicationContext).getCachedSpans(url).isNotEmpty() }.getOrDefault(false)

    @Synchronized
    private fun cache(context: Context): SimpleCache {
        videoCache?.let { return it }
        // Under cacheDir, so the system may clear it; the evictor keeps it within
        // VIDEO_CACHE_BYTES.
        val directory = File(context.cacheDir, "krew-video-stream").apply { mkdirs() }
        return SimpleCache(
            directory,
            LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { videoCache = it }
    }
}
