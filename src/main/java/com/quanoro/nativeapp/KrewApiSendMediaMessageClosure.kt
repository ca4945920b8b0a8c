/*
 * Sends a chat message that points at already stored media by path instead of uploading bytes, and
 * returns the parsed message or a failed Result.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewApiSendMediaMessageClosure(
    private val text: String,
    private val type: String,
    private val mediaPath: String,
    private val mime: String,
    private val thumbnailPath: String,
    private val viewOnce: Boolean,
    private val replyToId: String?,
    private val clientMessageId: String?,
    private val profileId: String?,
    private val api: KrewApi,
    private val chatId: String,
) : suspend (CoroutineScope) -> Result<KrewMessage> {
    override suspend fun invoke(scope: CoroutineScope): Result<KrewMessage> = with(api) {
        runCatching {
            // Unlike the multipart upload, view_once goes in here as a JSON boolean.
            val body = JSONObject()
                .put("text", text)
                .put("type", type)
                .put("media_path", mediaPath)
                .put("media_mime", mime)
                .put("media_thumbnail_path", thumbnailPath)
                .put("view_once", viewOnce)
            // Null or blank reply and client ids are omitted from the body.
            replyToId?.takeIf { it.isNotBlank() }?.let { body.put("reply_to_id", it) }
            clientMessageId?.takeIf { it.isNotBlank() }?.let { body.put("client_message_id", it) }
            // A null or blank profile id uses plain post; any other value goes through
            // postForProfile with that id.
            val response = if (profileId.isNullOrBlank()) {
                post("/chats/$chatId/messages", body)
            } else {
                postForProfile("/chats/$chatId/messages", body, profileId)
            }
            messageFromJson(response.getJSONObject("message"))
        }
    }
}
