/*
 * Converts a chat response from the network into local database rows: one user row, one chat row
 * and one row per embedded message. All three share the same scope and timestamp. Loose JSON
 * objects for replies, reactions and story replies are read into typed previews and stored as JSON
 * strings, and the whole response is also kept as raw JSON. Keys are read in camelCase first and
 * then in snake_case.
 */
package com.quanoro.nativeapp.architecture.data.mapper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.data.remote.dto.ChatResponse
import com.quanoro.nativeapp.architecture.data.remote.dto.MessageResponse
import com.quanoro.nativeapp.architecture.domain.model.MessageReaction
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.domain.model.ReplyPreview
import com.quanoro.nativeapp.architecture.domain.model.StoryReplyPreview

/**
 * One shared Gson instance serializes the previews, the reaction lists and the raw copies of each
 * response.
 */
private val responseGson = Gson()

/**
 * Returns null when the key is missing and also when it holds JSON null, so callers can chain ?:
 * to try the snake_case spelling next.
 */
private fun JsonObject.string(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.asString

/**
 * The now default is evaluated once per call and passed down, so the user, chat and message rows
 * all carry the same timestamp.
 */
fun ChatResponse.toEntities(
    scope: String,
    now: Long = System.currentTimeMillis()
): Triple<UserEntity, ChatEntity, List<MessageEntity>> {
    val userEntity = UserEntity(
        scope,
        user.id,
        user.name,
        user.handle,
        user.avatar,
        user.online,
        null,
        user.hasStory,
        user.storySeen,
        now
    )
    // The preview text takes lastMessage first, then lastMessageSnake, then an empty string, so
    // this value is never null.
    val chatEntity = ChatEntity(
        scope,
        id,
        user.id,
        user.name,
        user.avatar,
        lastMessage ?: lastMessageSnake.orEmpty(),
        latestMessageTimestamp,
        unread,
        pinned,
        pinOrder,
        isGroup,
        now,
        responseGson.toJson(this)
    )
    // A null messages list maps to an empty list. Messages that have no chatId of their own take
    // this chat's id.
    val messageEntities = messages.orEmpty().map { it.toEntity(scope = scope, fallbackChatId = id, now = now) }
    return Triple(userEntity, chatEntity, messageEntities)
}

/**
 * createdAtMs falls back to now when it is null or not positive; for example, 0 becomes now. For
 * the reply preview, the type is lowercased before matching, so "GIF" maps to IMAGE. A missing or
 * unknown type maps to TEXT. A story reply counts as available unless its payload says otherwise.
 */
fun MessageResponse.toEntity(
    scope: String,
    fallbackChatId: String,
    now: Long = System.currentTimeMillis()
): MessageEntity {
    // The first id is clientMessageId when it is non-blank, otherwise the server id. For example,
    // a blank clientMessageId with id "m7" gives "m7".
    return MessageEntity(
        scope,
        clientMessageId?.takeIf { it.isNotBlank() } ?: id,
        id,
        chatId ?: fallbackChatId,
        // Ids of messages not yet confirmed by the server carry the "local-" prefix
        id.takeUnless { it.startsWith("local-") },
        clientMessageId?.takeIf { it.isNotBlank() },
        senderId,
        senderName,
        fromMe ?: false,
        text,
        type,
        status,
        createdAtMs?.takeIf { it > 0L } ?: now,
        now,
        mediaUrl,
        thumbnailUrl,
        mimeType,
        fileName,
        replyTo?.let { payload ->
            responseGson.toJson(
                ReplyPreview(
                    messageId = payload.string("id").orEmpty(),
                    clientMessageId = payload.string("clientMessageId")
                        ?: payload.string("client_message_id"),
                    senderName = payload.string("senderName")
                        ?: payload.string("sender_name"),
                    text = payload.string("text").orEmpty(),
                    type = when (payload.string("type")?.lowercase()) {
                        "image", "gif" -> MessageType.IMAGE
                        "video" -> MessageType.VIDEO
                        "file", "document" -> MessageType.FILE
                        "audio", "voice" -> MessageType.AUDIO
                        "location" -> MessageType.LOCATION
                        "sticker" -> MessageType.STICKER
                        else -> MessageType.TEXT
                    }
                )
            )
        },
        reactions
            .map {
                // The userId and userName fallbacks end in orEmpty, so each reaction always has
                // non-null strings. If the mapped list is empty, takeIf turns it into null, and
                // the single reaction string is tried next.
                MessageReaction(
                    id = it.string("id").orEmpty(),
                    emoji = it.string("emoji").orEmpty(),
                    userId = it.string("userId") ?: it.string("user_id").orEmpty(),
                    userName = it.string("userName") ?: it.string("user_name").orEmpty()
                )
            }
            .takeIf { it.isNotEmpty() }
            ?.let { responseGson.toJson(it) }
            ?: reaction?.takeIf { it.isNotBlank() }?.let {
                // A lone reaction string is wrapped as a one-element list with blank id and user
                // fields. This keeps the stored JSON in the same list shape as the full reaction
                // array.
                responseGson.toJson(listOf(MessageReaction(id = "", emoji = it, userId = "", userName = "")))
            },
        latitude,
        longitude,
        responseGson.toJson(this),
        locationMode,
        locationAccuracyMeters,
        locationAddress,
        locationName,
        liveLocationStatus,
        liveLocationSessionId,
        liveLocationExpiresAtMs,
        liveLocationEndedAtMs,
        liveLocationLastUpdatedAtMs,
        storyReply?.let { payload ->
            responseGson.toJson(
                StoryReplyPreview(
                    storyId = payload.string("storyId") ?: payload.string("story_id").orEmpty(),
                    ownerUserId = payload.string("storyOwnerUserId") ?: payload.string("story_owner_user_id"),
                    ownerProfileId = payload.string("storyOwnerProfileId") ?: payload.string("story_owner_profile_id"),
                    mediaType = payload.string("storyMediaType") ?: payload.string("story_media_type"),
                    mediaUrl = payload.string("storyMediaUrl") ?: payload.string("story_media_url"),
                    thumbnailUrl = payload.string("storyThumbnailUrl") ?: payload.string("story_thumbnail_url"),
                    localThumbnailPath = payload.string("storyLocalThumbnailPath") ?: payload.string("story_local_thumbnail_path"),
                    localMediaPath = payload.string("storyLocalMediaPath") ?: payload.string("story_local_media_path"),
                    caption = payload.string("storyCaption") ?: payload.string("story_caption").orEmpty(),
                    available = payload.get("available")?.takeUnless { it.isJsonNull }?.asBoolean ?: true
                )
            )
        }
    )
}
