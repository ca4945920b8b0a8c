/*
 * Models one chat message as an immutable value carrying text, media, reply, reactions, story
 * reply and static or live location data, and derives a single key from its client, server and
 * local ids.
 */
package com.quanoro.nativeapp.architecture.domain.model

/**
 * clientMessageId has no default, so callers must pass it even when it is null.
 */
data class Message(
    val id: String,
    val profileScope: String,
    val chatId: String,
    val serverMessageId: String? = null,
    val clientMessageId: String?,
    val senderId: String? = null,
    val senderName: String? = null,
    val fromMe: Boolean,
    val text: String,
    val type: MessageType,
    val status: MessageStatus,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val localMediaPath: String? = null,
    val replyTo: ReplyPreview? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationMode: String? = null,
    val locationAccuracyMeters: Float? = null,
    val locationAddress: String? = null,
    val locationName: String? = null,
    val liveLocationStatus: String? = null,
    val liveLocationSessionId: String? = null,
    val liveLocationExpiresAtMs: Long? = null,
    val liveLocationEndedAtMs: Long? = null,
    val liveLocationLastUpdatedAtMs: Long? = null,
    val storyReply: StoryReplyPreview? = null,
) {
    /**
     * Picks a non-blank clientMessageId, else serverMessageId, else id; e.g. client " " and server
     * "s1" give "s1". A blank serverMessageId is not skipped.
     */
    val stableKey: String
        get() = clientMessageId?.takeIf { it.isNotBlank() } ?: serverMessageId ?: id
}
