/*
 * Uploads a media file as a multipart chat message, passing upload progress to the callback, and
 * parses the returned message; any error comes back as a failed Result.
 */
package com.quanoro.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class KrewApiSendMediaFileMessageClosure(
    private val text: String,
    private val type: String,
    private val mime: String,
    private val viewOnce: Boolean,
    private val replyToId: String?,
    private val clientMessageId: String?,
    private val api: KrewApi,
    private val chatId: String,
    private val mediaFile: File,
    private val onUploadProgress: (Int, Long, Long) -> Unit,
    private val profileId: String?,
) : suspend (CoroutineScope) -> Result<KrewMessage> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewMessage> = with(api) {
        runCatching {
            // Multipart fields are all strings, so the view-once flag is sent as the text true or
            // false.
            val fields = mutableMapOf(
                "text" to text,
                "type" to type,
                "media_mime" to mime,
                "view_once" to viewOnce.toString(),
            )
            // Null or blank reply and client ids are left out rather than sent empty.
            replyToId?.takeIf { it.isNotBlank() }?.let { fields["reply_to_id"] = it }
            clientMessageId?.takeIf { it.isNotBlank() }?.let { fields["client_message_id"] = it }
            // The progress callback and profile id go straight to multipartPost along with the
            // file and its mime type.
            val response = multipartPost(
                "/chats/$chatId/messages",
                fields,
                "media",
                mediaFile,
                mime,
                onUploadProgress,
                profileId,
            )
            messageFromJson(response.getJSONObject("message"))
        }
    }
}
