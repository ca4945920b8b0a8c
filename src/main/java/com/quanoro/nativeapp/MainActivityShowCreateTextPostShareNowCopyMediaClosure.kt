/*
 * Copies a picked attachment into a local file when a text post is shared, returning that File
 * from a suspend function. Story posts go through the story copy together with the local story id.
 * All other posts go through the cache copy.
 */
package com.quanoro.nativeapp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCreateTextPostShareNowCopyMediaClosure(
    private val isStory: Boolean,
    private val activity: MainActivity,
    private val attachment: MainActivity.NativeAttachment,
    private val localStoryId: String?
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        val uri = attachment.uri
        val name = attachment.name
        // In both branches a blank attachment name is replaced by "story-" followed by the current
        // epoch milliseconds, so the copied file always gets a non-blank name.
        return if (isStory) {
            activity.copyUriToStoryFile(
                uri,
                name.ifBlank { "story-${System.currentTimeMillis()}" },
                localStoryId
            )
        } else {
            activity.copyUriToCacheFile(
                uri,
                name.ifBlank {
                    "story-${System.currentTimeMillis()}"
                }
            )
        }
    }
}
