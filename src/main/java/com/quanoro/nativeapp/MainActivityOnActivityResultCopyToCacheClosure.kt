/*
 * Copies the content at a picked Uri via copyUriToCacheFile and returns the resulting File.
 */
package com.quanoro.nativeapp

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOnActivityResultCopyToCacheClosure(
    private val activity: MainActivity,
    private val uri: Uri,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        // Without a display name, a timestamped profile-music .mp3 name is used.
        val displayName = activity.queryDisplayName(uri) ?: "profile-music-${System.currentTimeMillis()}.mp3"
        return activity.copyUriToCacheFile(uri, displayName)
    }
}
