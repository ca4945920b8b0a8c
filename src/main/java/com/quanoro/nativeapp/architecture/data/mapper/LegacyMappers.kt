/*
 * Migrates legacy KrewChat and KrewMessage objects into entity rows under a given profile scope.
 * toV2Entities builds the peer user, the chat and all message rows from one KrewChat, passing its
 * chat id and timestamp to toV2Entity. Each message keeps a Gson snapshot of its legacy object in
 * rawJson, and its reply and story reply are rebuilt as the newer preview types before being
 * serialized.
 */
package com.quanoro.nativeapp.architecture.data.mapper

import com.google.gson.Gson
import com.quanoro.nativeapp.KrewChat
import com.quanoro.nativeapp.KrewMessage
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.domain.model.ReplyPreview
import com.quanoro.nativeapp.architecture.domain.model.StoryReplyPreview
import java.util.Locale

private val legacyGson = Gson()

/**
 * Returns user, chat and messages in that order. All three kinds of row share the same now, so one
 * migration pass stamps a single updatedAtMs.
 */
fun KrewChat.toV2Entities(scope: String, now: Long = System.currentTimeMillis()): Triple<UserEntity, ChatEntity, List<MessageEntity>> {
    val userEntity = UserEntity(
        profileScope = scope,
        id = user.id,
        name = user.name,
        handle = user.handle,
        avatarUrl = user.avatar.ifBlank { null },
        online = user.online,
        lastSeenAtMs = null,
        hasStory = user.hasStory,
        storySeen = user.storySeen,
        updatedAtMs = now,
    )
    // latestMessageAtMs takes the larger of the stored timestamp and the newest message. Stored
    // 100 with messages at 80 and 150 gives 150, and with no messages 0 stands in for the newest.
    // rawJson holds the whole KrewChat, messages included.
    val chatEntity = ChatEntity(
        profileScope = scope,
        id = this.id,
        peerUserId = user.id,
        title = user.name,
        avatarUrl = this.user.avatar.ifBlank { null },
        lastMessage = lastMessage,
        latestMessageAtMs = maxOf(latestMessageTimestamp, messages.maxOfOrNull { it.createdAtMs } ?: 0L),
        unreadCount = unread,
        pinned = pinned,
        pinOrder = pinOrder,
        isGroup = isGroup,
        updatedAtMs = now,
        rawJson = legacyGson.toJson(this),
    )
    return Triple(userEntity, chatEntity, messages.map { it.toV2Entity(scope, this.id, now) })
}

fun KrewMessage.toV2Entity(scope: String, chatId: String, now: Long = System.currentTimeMillis()): MessageEntity {
    val convergedClientId = clientMessageId?.takeIf { it.isNotBlank() }
    // Ids starting with "local-" are never used as the server id.
    val serverId = id.takeUnless { it.isBlank() || it.startsWith("local-") }
    // Id "local-7" with no client id gives serverId null and key "local-7". Id "m42" with client
    // id "" gives key "m42". Client id "c1" wins over both.
    val storageKey = convergedClientId ?: serverId ?: id
    return MessageEntity(
        profileScope = scope,
        storageKey = storageKey,
        id = id,
        chatId = chatId,
        serverMessageId = serverId,
        clientMessageId = convergedClientId,
        senderId = senderId,
        senderName = senderName,
        fromMe = fromMe,
        text = text,
        type = type,
        status = status,
        createdAtMs = createdAtMs,
        updatedAtMs = now,
        mediaUrl = mediaUrl,
        thumbnailUrl = thumbnailUrl,
        mimeType = mimeType,
        fileName = fileName,
        replyJson = replyTo?.let {
            // This mapping has no case for system, feed, post or story_reply, so replies of those
            // types become TEXT. A reply id starting with "local-" is also copied into
            // clientMessageId.
            legacyGson.toJson(
                ReplyPreview(
                    messageId = it.id,
                    clientMessageId = it.id.takeIf { id -> id.startsWith("local-") },
                    senderName = it.senderName,
                    text = it.text,
                    type = when (it.type.lowercase(Locale.ROOT)) {
                        "image" -> MessageType.IMAGE
                        "gif" -> MessageType.IMAGE
                        "video" -> MessageType.VIDEO
                        "audio" -> MessageType.AUDIO
                        "voice" -> MessageType.AUDIO
                        "sticker" -> MessageType.STICKER
                        "document" -> MessageType.FILE
                        "file" -> MessageType.FILE
                        "location" -> MessageType.LOCATION
                        else -> MessageType.TEXT
                    },
                ),
            )
        },
        reactionsJson = reactions.takeIf { it.isNotEmpty() }?.let { legacyGson.toJson(it) }
            ?: reaction?.takeIf { it.isNotBlank() }?.let { legacyGson.toJson(listOf(mapOf("emoji" to it))) },
        latitude = latitude,
        longitude = longitude,
        rawJson = legacyGson.toJson(this),
        locationMode = locationMode,
        locationAccuracyMeters = locationAccuracyMeters,
        locationAddress = locationAddress,
        locationName = locationName,
        liveLocationStatus = liveLocationStatus,
        liveLocationSessionId = liveLocationSessionId,
        liveLocationExpiresAtMs = liveLocationExpiresAtMs,
        liveLocationEndedAtMs = liveLocationEndedAtMs,
        liveLocationLastUpdatedAtMs = liveLocationLastUpdatedAtMs,
        storyReplyJson = storyReply?.let {
            legacyGson.toJson(
                StoryReplyPreview(
                    storyId = it.storyId,
                    ownerUserId = it.storyOwnerUserId,
                    ownerProfileId = it.storyOwnerProfileId,
                    mediaType = it.storyMediaType,
                    mediaUrl = it.storyMediaUrl,
                    thumbnailUrl = it.storyThumbnailUrl,
                    localThumbnailPath = it.storyLocalThumbnailPath,
                    localMediaPath = it.storyLocalMediaPath,
                    caption = it.storyCaption,
                    available = it.available,
                ),
            )
        },
    )
}
