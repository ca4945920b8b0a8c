package com.quanoro.nativeapp.architecture.data.mapper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.domain.model.Chat
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.model.MessageReaction
import com.quanoro.nativeapp.architecture.domain.model.MessageStatus
import com.quanoro.nativeapp.architecture.domain.model.MessageType
import com.quanoro.nativeapp.architecture.domain.model.ReplyPreview
import com.quanoro.nativeapp.architecture.domain.model.StoryReplyPreview
import com.quanoro.nativeapp.architecture.domain.model.User
import java.util.Locale

/**
 * Gson has no custom adapters here, so the field names of the domain classes are the JSON keys for
 * every column parsed or written in this file.
 */
private val gson = Gson()

/**
 * UserEntity's updatedAtMs, which the legacy mapper sets, is not carried into User.
 */
fun UserEntity.toDomain(): User = User(
    id = id,
    profileScope = profileScope,
    name = name,
    handle = handle,
    avatarUrl = avatarUrl,
    online = online,
    lastSeenAtMs = lastSeenAtMs,
    hasStory = hasStory,
    storySeen = storySeen,
)

/**
 * The peer comes from the user row passed in, not from the chat, so the caller must load the user
 * matching the chat's peer first.
 */
fun ChatEntity.toDomain(user: UserEntity): Chat = Chat(
    id = id,
    profileScope = profileScope,
    peer = user.toDomain(),
    title = title,
    avatarUrl = avatarUrl,
    lastMessage = lastMessage,
    latestMessageAtMs = latestMessageAtMs,
    unreadCount = unreadCount,
    pinned = pinned,
    pinOrder = pinOrder,
    isGroup = isGroup,
    updatedAtMs = updatedAtMs,
)

/**
 * Rows written by toEntity read back unchanged: STORY_REPLY is stored as "story_reply" and maps
 * back, and SEEN is stored as "seen".
 */
fun MessageEntity.toDomain(): Message {
    // Matching ignores case through Locale.ROOT, so "GIF" and "gif" both give IMAGE. Several names
    // collapse into one enum (voice into AUDIO, document into FILE, post into FEED), and any
    // unknown string becomes TEXT.
    val type = when (this.type.lowercase(Locale.ROOT)) {
        "image" -> MessageType.IMAGE
        "gif" -> MessageType.IMAGE
        "video" -> MessageType.VIDEO
        "audio" -> MessageType.AUDIO
        "voice" -> MessageType.AUDIO
        "sticker" -> MessageType.STICKER
        "document" -> MessageType.FILE
        "file" -> MessageType.FILE
        "location" -> MessageType.LOCATION
        "system" -> MessageType.SYSTEM
        "feed" -> MessageType.FEED
        "post" -> MessageType.FEED
        "story_reply" -> MessageType.STORY_REPLY
        else -> MessageType.TEXT
    }
    // "read" also maps to SEEN, and anything unrecognized, including "sent", becomes SENT rather
    // than failing.
    val status = when (this.status.lowercase(Locale.ROOT)) {
        "pending" -> MessageStatus.PENDING
        "sending" -> MessageStatus.SENDING
        "delivered" -> MessageStatus.DELIVERED
        "seen", "read" -> MessageStatus.SEEN
        "failed" -> MessageStatus.FAILED
        else -> MessageStatus.SENT
    }
    // Each JSON column is parsed inside its own runCatching, so a malformed blob turns only that
    // field into null or an empty list and does not abort the whole row.
    return Message(
        id = id,
        profileScope = profileScope,
        chatId = chatId,
        serverMessageId = serverMessageId,
        clientMessageId = clientMessageId,
        senderId = senderId,
        senderName = senderName,
        fromMe = fromMe,
        text = text,
        type = type,
        status = status,
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
        mediaUrl = mediaUrl,
        thumbnailUrl = thumbnailUrl,
        mimeType = mimeType,
        fileName = fileName,
        // rawJson doubles as the local media path unless it holds JSON
        localMediaPath = rawJson?.takeUnless { it.isBlank() || it.trimStart().startsWith("{") || it.trimStart().startsWith("[") },
        replyTo = replyJson?.let {
            runCatching { gson.fromJson(it, ReplyPreview::class.java) }.getOrNull()
        },
        reactions = reactionsJson?.let {
            // The anonymous TypeToken keeps the List<MessageReaction> element type, so Gson builds
            // MessageReaction objects rather than maps. A null column and a failed parse both end
            // as an empty list.
            runCatching { gson.fromJson<List<MessageReaction>>(it, object : TypeToken<List<MessageReaction>>() {}.type) }
                .getOrNull()
        }.orEmpty(),
        latitude = latitude,
        longitude = longitude,
        locationMode = locationMode,
        locationAccuracyMeters = locationAccuracyMeters,
        locationAddress = locationAddress,
        locationName = locationName,
        liveLocationStatus = liveLocationStatus,
        liveLocationSessionId = liveLocationSessionId,
        liveLocationExpiresAtMs = liveLocationExpiresAtMs,
        liveLocationEndedAtMs = liveLocationEndedAtMs,
        liveLocationLastUpdatedAtMs = liveLocationLastUpdatedAtMs,
        storyReply = storyReplyJson?.let {
            runCatching { gson.fromJson(it, StoryReplyPreview::class.java) }.getOrNull()
        },
    )
}

/**
 * A rawJson argument replaces localMediaPath in the rawJson column, so passing JSON drops the path
 * on the next read. Empty reactions are stored as null and come back empty. Example key:
 * clientMessageId " ", serverMessageId null, id "m1" gives "m1".
 */
fun Message.toEntity(rawJson: String? = null): MessageEntity = MessageEntity(
    profileScope = profileScope,
    // Stable key: client id if present, else server id, else local id
    storageKey = clientMessageId?.takeUnless { it.isBlank() } ?: serverMessageId ?: id,
    id = id,
    chatId = chatId,
    serverMessageId = serverMessageId,
    clientMessageId = clientMessageId,
    senderId = senderId,
    senderName = senderName,
    fromMe = fromMe,
    text = text,
    type = type.name.lowercase(Locale.ROOT),
    status = status.name.lowercase(Locale.ROOT),
    createdAtMs = createdAtMs,
    updatedAtMs = updatedAtMs,
    mediaUrl = mediaUrl,
    thumbnailUrl = thumbnailUrl,
    mimeType = mimeType,
    fileName = fileName,
    replyJson = replyTo?.let { gson.toJson(it) },
    reactionsJson = reactions.takeIf { it.isNotEmpty() }?.let { gson.toJson(it) },
    latitude = latitude,
    longitude = longitude,
    rawJson = rawJson ?: localMediaPath,
    locationMode = locationMode,
    locationAccuracyMeters = locationAccuracyMeters,
    locationAddress = locationAddress,
    locationName = locationName,
    liveLocationStatus = liveLocationStatus,
    liveLocationSessionId = liveLocationSessionId,
    liveLocationExpiresAtMs = liveLocationExpiresAtMs,
    liveLocationEndedAtMs = liveLocationEndedAtMs,
    liveLocationLastUpdatedAtMs = liveLocationLastUpdatedAtMs,
    storyReplyJson = storyReply?.let { gson.toJson(it) },
)
