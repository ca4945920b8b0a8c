/*
 * Builds a thumbnail for a draft video off the main thread and shows it in the preview, but only
 * while the user has not picked different media in the meantime. The AtomicReferences are shared
 * with the picker: selectedMedia holds the attachment currently chosen, and
 * selectedVideoThumbnailFile receives this result.
 */
package com.quanoro.nativeapp

import android.net.Uri
import android.util.Log
import android.widget.ImageView

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainActivityShowCreateTextPostVideoThumbnailClosure(
    private val selectedVideoThumbnailFile: AtomicReference<File?>,
    private val selectedMedia: AtomicReference<MainActivity.NativeAttachment?>,
    private val attachment: MainActivity.NativeAttachment,
    private val previewImage: ImageView,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only thumbnail creation runs on the IO dispatcher. The rest resumes on the caller's
        // dispatcher, which has to be the main thread because setImageURI touches a view.
        val file = withContext(Dispatchers.IO) {
            activity.createVideoThumbnailFile(attachment.uri)
        }
        // The file is stored even when it is null, which clears any earlier thumbnail kept for
        // this same attachment.
        if (selectedMedia.get() == attachment) selectedVideoThumbnailFile.set(file)
        // Only show the thumbnail if this attachment is still the selected one.
        if (file != null && selectedMedia.get() == attachment) {
            previewImage.setImageURI(Uri.fromFile(file))
            Log.d(
                "KrewFeedVideo",
                "thumbnailGenerated postId=draft path=${file.absolutePath} exists=${file.exists()}"
            )
        }
    }
}
