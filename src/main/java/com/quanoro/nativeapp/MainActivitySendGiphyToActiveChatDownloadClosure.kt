/*
 * Resolves a GIPHY item to a local file, from the media cache or by downloading it.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class MainActivitySendGiphyToActiveChatDownloadClosure(private val activity: MainActivity, private val item: MainActivity.GiphyMedia) : suspend (CoroutineScope) -> File {
    /**
     * A null from the cache becomes an IOException naming the URL.
     */
    override suspend fun invoke(scope: CoroutineScope): File = activity.mediaCache.resolveOrDownload(item.url) ?: throw java.io.IOException("Could not download ${item.url}")
}
