/*
 * Runs as a suspending block that reads the URI's MIME type and display name through the
 * fragment's content resolver, writes a copy under filesDir/outgoing-media, and returns the file
 * with those values in an AttachmentImport.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Copies the picked content into app storage and classifies it by its MIME type.
internal class ChatFragmentImportAttachmentCopyToStorageClosure(
    private val fragment: ChatFragment,
    private val uri: Uri
) : suspend (CoroutineScope) -> ChatFragment.AttachmentImport {
    override suspend fun invoke(scope: CoroutineScope): ChatFragment.AttachmentImport {
        val resolver = fragment.requireContext().contentResolver
        // A null or blank type becomes application/octet-stream, which the classification below
        // maps to "file".
        val mimeType = resolver.getType(uri).orEmpty().ifBlank { "application/octet-stream" }
        var displayName = "attachment-${UUID.randomUUID()}"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Column 0 is DISPLAY_NAME, the only projected column; a null query, empty cursor
                // or blank name keeps the random fallback.
                displayName = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: displayName
            }
        }
        val directory = File(fragment.requireContext().filesDir, "outgoing-media").apply { mkdirs() }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "my photo.jpg" gives "my_photo.jpg".
        val safeName = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The random prefix keeps two attachments with the same name from overwriting each other.
        val file = File(directory, "${UUID.randomUUID()}-$safeName")
        // The null check runs before the output stream opens, so an unopenable URI throws without
        // creating the file.
        resolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "Attachment could not be opened" }
            file.outputStream().use { output -> input.copyTo(output) }
        }
        val type = when {
            mimeType.startsWith("image/") -> "image"
            mimeType.startsWith("video/") -> "video"
            mimeType.startsWith("audio/") -> "audio"
            else -> "file"
        }
        return ChatFragment.AttachmentImport(file, mimeType, displayName, type)
    }
}
